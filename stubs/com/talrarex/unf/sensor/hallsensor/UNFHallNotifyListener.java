package com.talrarex.unf.sensor.hallsensor;

/**
 * Stand-in for the display vendor SDK's UNFHallNotifyListener (not served by any registry): only
 * the members this project's files use. A plain listener the sensor singleton calls with the hall
 * sensor value.
 */
public interface UNFHallNotifyListener {
    void UNFOnHallChanged(int value);
}
