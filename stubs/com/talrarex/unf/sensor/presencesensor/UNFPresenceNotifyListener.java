package com.talrarex.unf.sensor.presencesensor;

/**
 * Stand-in for the display vendor SDK's UNFPresenceNotifyListener (not served by any registry):
 * only the members this project's files use. A plain listener the sensor singleton calls with the
 * presence sensor value.
 */
public interface UNFPresenceNotifyListener {
    void UNFOnPresenceChanged(int value);
}
