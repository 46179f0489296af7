/*
 * Controls a display's firmware through broadcast intents: reboot, shutdown, APK update, power-on
 * and power-off times, screen rotation, and backlight on/off and status. All state is static, and
 * registerReceiver must run first, because it stores the activity that every sender uses and
 * registers the receiver for status replies. Backlight status is a request and reply exchange:
 * getBacklightStatus clears the received flag and sends a request, then polls until
 * HiSenseReceiver stores the reply value and sets the flag, or one second passes.
 */
package com.ralleren.tvslide4droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class ControlHiSense {

    private static final String TAG = "HiSenseControl";

    private static TVSlideActivity activity=null;

    // is status received
    private static volatile boolean received = false;

    private static final String BACKLIGHT_CONTROL = "cms.intent.action.BACKLIGHT_CNTRL";

    private static final String BACKLIGHT_STATUS = "cms.intent.action.getBACKLIGHT_STATUS";

    // backlight status
    private static volatile int backlightStatus = -1;

    // backlight status reply
    private static final String BACKLIGHT_STATUS_REPLY = "cms.intent.action.reply.getBACKLIGHT_STATUS";
    public static class HiSenseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            TVLog.i(TAG, "onReceive action: " + act);
            switch (act) {
                case BACKLIGHT_STATUS_REPLY:
                    String info = intent.getStringExtra("status");
                    backlightStatus = TVUtils.getIntFromString(info, -1);
                    received = true;
                    break;
            }
        }
    }

    /**
     * Registers a new receiver on each call; from Android 13 on, the receiver is marked exported
     * so replies sent by other apps can reach it.
     */
    public static void registerReceiver(TVSlideActivity a) {
        activity=a;
        // default register
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BACKLIGHT_STATUS_REPLY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(new HiSenseReceiver(), intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(new HiSenseReceiver(), intentFilter);
        }
    }

    /**
     * Polls every 10 ms for at most 1000 ms, and stops early when TVUtils.threadSleep returns
     * true.
     */
    private static void waitForReception() {
        long start=System.currentTimeMillis();
        while (!received && System.currentTimeMillis()-start<1000) {
            if (TVUtils.threadSleep(10))
                break;
        }
    }
    //
    // is HiSense monitor ?
    //
    public static boolean isHiSense() {
        // Compares the device brand without regard to case.
        return Build.BRAND.equalsIgnoreCase("hisense");
    }

    //
    // Reboot
    //
    private static final String REBOOT_CONTROL = "cms.intent.action.REBOOT";

    public static void reboot() {
        Intent intent = new Intent();
        intent.setAction(REBOOT_CONTROL);
        // Looks up an activity for the intent only to log whether one exists; the broadcast is
        // sent either way.
        ResolveInfo info = TVPrefs.mainActivity.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            TVLog.w(TAG,"Warning, reboot intent not found on this device");
        } else {
            TVLog.i(TAG,info.toString());
        }
        activity.sendBroadcast(intent);
    }

    //
    // Shutdown
    //
    private static final String SHUTDOWN_CONTROL = "cms.intent.action.SHUTDOWN";

    public static void shutdown() {
        Intent intent = new Intent();
        intent.setAction(SHUTDOWN_CONTROL);
        activity.sendBroadcast(intent);
    }

    //
    // Update APK
    //
    private static final String UPDATE_APK = "cms.intent.action.UPDATE_APK";
    public static void updateAPK(String sourceFileName,String packageName,String className) {
        Intent intent = new Intent();
        intent.setAction(UPDATE_APK);
        intent.putExtra("filePath", sourceFileName);
        intent.putExtra("keep", true);
        intent.putExtra("packageName", packageName);
        intent.putExtra("activityName",className);
        activity.sendBroadcast(intent);
    }

    //
    // Set power and shutdown time
    //
    private static final String POWERON_CONTROL = "com.tpv.action.SetPowerOnTime";
    private static final String POWEROFF_CONTROL = "com.tpv.action.SetPowerOffTime";

    /**
     * Accepts only "H:M" with hours 0-23 and minutes 0-59: "07:30" gives {7, 30}, while "24:00",
     * "7" or "7:30:00" give null.
     */
    private static int[] getHHMMFromString(String ts) {
        String[] s = ts.split(":");
        if (s.length == 2) {
            int h = TVUtils.getIntFromString(s[0], -1);
            int m = TVUtils.getIntFromString(s[1], -1);
            if (h >= 0 && m >= 0 && h < 24 && m < 60)
                return new int[]{h, m};
        }
        return null;
    }

    /**
     * Returns false without sending anything when the time is not valid; setPowerOffTime works the
     * same way.
     */
    public static boolean setPowerOnTime(String ts) {
        int[] hhmm = getHHMMFromString(ts);
        if (hhmm != null) {
            Intent intent = new Intent();
            intent.setAction(POWERON_CONTROL);
            intent.putExtra("hour", hhmm[0]);
            intent.putExtra("minute", hhmm[1]);
            activity.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    public static boolean setPowerOffTime(String ts) {
        int[] hhmm = getHHMMFromString(ts);
        if (hhmm != null) {
            Intent intent = new Intent();
            intent.setAction(POWEROFF_CONTROL);
            intent.putExtra("hour", hhmm[0]);
            intent.putExtra("minute", hhmm[1]);
            activity.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    //
    // Screen orientation
    //
    private static final String SCREENROTATION_CONTROL = "cms.intent.action.ScreenRotation";

    public static void setScreenOrientation(int orientation) {
        // Maps the setting, after subtracting one and clamping to 0-3, to an angle name: 1 or less
        // gives "Zero", 2 gives "270", 3 gives "180", 4 or more gives "90".
        orientation = Math.min(Math.max(orientation-1, 0),3);

        String orien;
        switch (orientation) {
            case 1: orien="270"; break;
            case 2: orien="180"; break;
            case 3: orien="90"; break;
            default: orien="Zero"; break;
        }

        Intent intent = new Intent();
        intent.setAction(SCREENROTATION_CONTROL);
        intent.putExtra("Angle", orien);
        activity.sendBroadcast(intent);
    }

    //
    // set Backlight
    //
    public static void setBacklight(boolean b) {
        TVLog.i(TAG, "setBackLight " + b);
        Intent intent = new Intent();
        intent.setAction(BACKLIGHT_CONTROL);
        intent.putExtra("switch", b ? "1" : "0");
        activity.sendBroadcast(intent);
    }

    //
    // WARNING! Do no call in UI thread, will take up to 1 second to execute
    //
    public static synchronized int getBacklightStatus() {
        TVLog.i(TAG, "getBacklightStatus sending request");
        received = false;
        Intent intent = new Intent();
        intent.setAction(BACKLIGHT_STATUS);
        activity.sendBroadcast(intent);
        waitForReception();
        TVLog.i(TAG, "getBacklightStatus: " + backlightStatus);
        return backlightStatus;
    }

}
