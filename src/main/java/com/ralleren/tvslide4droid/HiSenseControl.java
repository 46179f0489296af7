/*
 * Drives HiSense display functions by sending broadcast intents with vendor action strings:
 * reboot, shutdown, power-on time, screen rotation and backlight. registerReceiver must run first,
 * because it stores the activity that every send method uses and registers the receiver for
 * backlight status replies. getBacklightStatus is the only round trip: it clears a flag,
 * broadcasts a request and then polls until HiSenseReceiver stores the reply and sets the flag, or
 * until about one second passes.
 */
package com.ralleren.tvslide4droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class HiSenseControl {

    private static final String TAG = "HiSenseControl";

    private static final String SHUTDOWN_CONTROL = "cms.intent.action.SHUTDOWN";
    private static final String REBOOT_CONTROL = "cms.intent.action.REBOOT";
    private static final String POWERON_CONTROL = "com.tpv.action.SetPowerOnTime";
    private static final String POWEROFF_CONTROL = "com.tpv.action.SetPowerOffTime";
    private static final String SCREENROTATION_CONTROL = "cms.intent.action.ScreenRotation";
    private static final String BACKLIGHT_CONTROL = "cms.intent.action.BACKLIGHT_CNTRL";

    private static final String BACKLIGHT_STATUS = "cms.intent.action.getBACKLIGHT_STATUS";
    private static final String BACKLIGHT_STATUS_REPLY = "cms.intent.action.reply.getBACKLIGHT_STATUS";

    /**
     * Set by registerReceiver; every broadcast method dereferences it, so calling one before
     * registration throws a NullPointerException.
     */
    private static TVSlideActivity activity;

    /**
     * Last status parsed from a reply, -1 until one arrives. It is not reset for each request, so
     * a query that times out returns the previous value.
     */
    private static volatile int backlightStatus = -1;

    /**
     * Volatile so the polling thread sees the write made in onReceive.
     */
    private static volatile boolean received = false;

    private static void waitForReception() {
        long started = System.currentTimeMillis();
        // Polls every 10 ms for up to 1000 ms and stops early when the flag is set or when
        // threadSleep returns true.
        while (!received && System.currentTimeMillis() - started < 1000) {
            if (TVUtils.threadSleep(10)) {
                return;
            }
        }
    }

    public static void registerReceiver(TVSlideActivity activityObject) {
        activity = activityObject;

        // For now just intercept the BACKLIGHT_STATUS_REPLY but we can add some others.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BACKLIGHT_STATUS_REPLY);

        activity.registerReceiver(new HiSenseReceiver(), filter);
    }

    public static boolean isHiSense() {
        return Build.BRAND.equalsIgnoreCase("hisense");
    }

    public static void reboot() {
        Intent intent = new Intent();
        intent.setAction(REBOOT_CONTROL);
        intent.addFlags(0x01000000);
        activity.sendBroadcast(intent);
    }

    public static void shutdown() {
        Intent intent = new Intent();
        intent.setAction(SHUTDOWN_CONTROL);
        intent.addFlags(0x01000000);
        activity.sendBroadcast(intent);
    }

    /**
     * A HH:mm string to hour/min
     * @param time: a string such as 00:04 .
     * @return null if cannot understand
     */
    private static int[] getHHMMFromString(String time) {
        String[] items = time.split(":");
        int[] success = null;
        if (items.length == 2) {
            int hour = TVUtils.getIntFromString(items[0], -1);
            int min = TVUtils.getIntFromString(items[1], -1);

            // For example, "07:30" gives {7, 30}, while "24:00", "7:60", "7" and "1:2:3" all give
            // null.
            if (hour >= 0 && min >= 0 && hour < 24 && min < 60) {
                success = new int[] {hour,min};
            }
        }

        return success;
    }

    public static boolean setPowerOnTime(String time) {
        // Format should be XX:XX in 24 hours.
        int[] hhMM = getHHMMFromString(time);
        boolean success = false;

        // An invalid time sends nothing and returns false. A valid one returns true as soon as the
        // broadcast is sent, with no confirmation that the display accepted it.
        if (hhMM != null) {

            Intent intent = new Intent();
            intent.setAction(POWERON_CONTROL);
            intent.putExtra("hour", hhMM[0]);
            intent.putExtra("minute", hhMM[1]);
            intent.addFlags(0x01000000);
            activity.sendBroadcast(intent);
            success = true;
        }

        return success;
    }

    /**
     * Sends a screen rotation request.
     * @param orientation: 1-based orientation index, clamped to 1..4
     */
    public static void setScreenOrientation(int orientation) {

        final int SCREEN_ORIENTATION_LANDSCAPE = 0;
        final int SCREEN_ORIENTATION_RORATE180 = 2;
        final int SCREEN_ORIENTATION_PORTRAIT = 1;
        final int SCREEN_ORIENTATION_RORATE90 = 3;
        // Shifts the 1-based index to 0..3 and clamps it: 1 gives "Zero", 2 gives "270", 3 gives
        // "180", 4 and above give "90", and 0 or negatives give "Zero".
        int intOrientation = Math.min(Math.max(orientation - 1, 0), 3);
        String strOrientation = "Zero";

        switch (intOrientation) {
            case SCREEN_ORIENTATION_LANDSCAPE:
                strOrientation = "Zero";
                break;
            case SCREEN_ORIENTATION_PORTRAIT:
                strOrientation = "270";
                break;
            case SCREEN_ORIENTATION_RORATE180:
                strOrientation = "180";
                break;
            case SCREEN_ORIENTATION_RORATE90:
                strOrientation = "90";
                break;
        }

        Intent intent = new Intent();
        intent.setAction(SCREENROTATION_CONTROL);
        intent.putExtra("Angle", strOrientation);
        intent.addFlags(0x01000000);
        activity.sendBroadcast(intent);
    }

    public static void setBacklight(boolean on) {
        TVLog.i(TAG, "setBackLight " + on);

        Intent intent = new Intent();
        intent.setAction(BACKLIGHT_CONTROL);
        // The switch extra is the string "1" or "0", not a boolean, and this broadcast adds no
        // flags.
        intent.putExtra("switch", on ? "1" : "0");
        activity.sendBroadcast(intent);
    }

    /**
     * Synchronized so two callers cannot clear and wait on the shared flag at the same time.
     */
    public static synchronized int getBacklightStatus() {
        TVLog.i(TAG, "getBacklightStatus sending request");

        // Reset result first
        received = false;

        // The flag is cleared before the request goes out, so a reply that arrives right after
        // sending still counts.
        Intent intent = new Intent();
        intent.setAction(BACKLIGHT_STATUS);
        activity.sendBroadcast(intent);

        // wait until we get it
        waitForReception();

        TVLog.i(TAG, "getBacklightStatus: " + backlightStatus);

        return backlightStatus;
    }

    /**
     * Registered at runtime by registerReceiver, with a filter for the status reply action only.
     */
    public static class HiSenseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TVLog.i(HiSenseControl.TAG, "onReceive action: " + action);
            switch (action) {
                case BACKLIGHT_STATUS_REPLY:
                    // The status is stored before the flag is set, so a caller that sees the flag
                    // also reads the new value. The parse default is -1.
                    backlightStatus = TVUtils.getIntFromString(intent.getStringExtra("status"),-1);
                    received = true;
                    break;
            }
        }
    }
}
