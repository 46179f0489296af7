package com.talrarex.unf.client;

import android.content.Context;

import com.talrarex.unf.bluetooth.UNFBluetooth;
import com.talrarex.unf.sensor.hallsensor.UNFHall;
import com.talrarex.unf.sensor.pmsensor.UNFPM2P5;
import com.talrarex.unf.sensor.presencesensor.UNFPresence;
import com.talrarex.unf.sensor.tempsensor.UNFTemperature;

/**
 * Stand-in for the display vendor SDK's UNFAdapterManager (not served by any registry): only the
 * members this project's files use. Without the vendor's middleware there is no remote
 * implementation to hand out, so the getters return plain local instances (which reach the
 * middleware through API, where nothing answers), and the middleware version is "".
 */
public class UNFAdapterManager {

    private UNFAdapterManager() {
    }

    /** The middleware version text; "" because no middleware is present. */
    public static String getMiddleVersion(Context context) {
        return "";
    }

    public static UNFBluetooth getUNFBluetoothAidl() {
        return new UNFBluetooth() { };
    }

    public static UNFHall getUNFHallAidl() {
        return new UNFHall() { };
    }

    public static UNFPM2P5 getUNFPM2P5Aidl() {
        return new UNFPM2P5() { };
    }

    public static UNFPresence getUNFPresenceAidl() {
        return new UNFPresence() { };
    }

    public static UNFTemperature getUNFTemperatureAidl() {
        return new UNFTemperature() { };
    }
}
