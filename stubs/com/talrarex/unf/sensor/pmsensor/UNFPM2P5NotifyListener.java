package com.talrarex.unf.sensor.pmsensor;

/**
 * Stand-in for the display vendor SDK's UNFPM2P5NotifyListener (not served by any registry): only
 * the members this project's files use. A plain listener the sensor singleton calls with the PM2.5
 * value.
 */
public interface UNFPM2P5NotifyListener {
    void UNFOnPM2P5Changed(int value);
}
