package com.talrarex.unf.sensor.hallsensor;

/**
 * Stand-in for the display vendor SDK's UNFHallDetectListener (not served by any registry): only
 * the members this project's files use. A plain listener the sensor singleton calls with the hall
 * sensor value and whether something is detected.
 */
public interface UNFHallDetectListener {
    void UNFOnHallChanged(int value, boolean detected);
}
