package com.talrarex.unf.sensor.tempsensor;

/**
 * Stand-in for the display vendor SDK's UNFTempNotifyListener (not served by any registry): only
 * the members this project's files use. A plain listener the sensor singleton calls with the
 * temperature value.
 */
public interface UNFTempNotifyListener {
    void UNFOnTempChanged(int value);
}
