package com.ralleren.services.deviceid

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

class DeviceIdProviderImpl(private val context: Context) : DeviceIdProvider {

    /**
     * Checks run from the newest API down, so API 29+ never reaches the serial calls.
     */
    @SuppressLint("HardwareIds")
    override fun getUniqueDeviceId(): String {
        // API 29+ : ANDROID_ID, qui ne nécessite pas de permission
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26-28 : utiliser serial non dépréciée
            try {
                // Without the permission this throws SecurityException, which is caught below and
                // becomes "unknown".
                Build.getSerial()
            } catch (e: SecurityException) {
                // Fallback si la permission n'est pas accordée
                "unknown"
            }
        } else {
            // API < 26 : serial est dépréciée mais fonctionne
            @Suppress("DEPRECATION")
            Build.SERIAL
        }
    }
}
