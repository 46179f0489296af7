/*
 * Reads identifying details of the running device and installed app from Android platform APIs and
 * TVUtils; the stored Context is used only for the secure-settings and package-manager lookups.
 */
package com.ralleren.registration.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ralleren.tvslide4droid.TVUtils;

public class DeviceInfoProvider {
    private final Context context;

    public DeviceInfoProvider(Context context) {
        this.context = context;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getSerialNumber() {
        return Build.SERIAL;
    }

    public String getIpAddress() {
        return TVUtils.getIPAddress(true, false);
    }

    public String getMacAddress() {
        return TVUtils.getActiveMACAddress();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            // Any failure while reading the package info yields an empty string instead of
            // propagating.
            return "";
        }
    }

    /**
     * True only for the exact, case-sensitive model string PJ-X28I.
     */
    public boolean shouldUseSerialNumber() {
        return Build.MODEL.equals("PJ-X28I");
    }
}
