/*
 * Controls a display through a vendor SDK and a root shell. init initializes the SDK at most once:
 * a success is cached in initialized, while any Throwable, such as the SDK classes missing on the
 * device, sets notIiyama so later calls skip the attempt. A plain false result from the SDK's init
 * is tried again on the next call. Power-off and wake-on-LAN work only after init succeeds, while
 * setLEDColor writes to a sysfs node through a root command without calling init.
 */
package com.ralleren.tvslide4droid;

import android.os.Build;

import com.talrarex.sdk3.System.SystemHelper;
import com.talrarex.sdk3.client.UserAPI;
import com.talrarex.unf.client.UNFAdapterManager;

public class ControlIiyama {

    private static final String TAG="ControlIiyama";

    private static boolean notIiyama=false;
    private static boolean initialized=false;

    public static boolean init() {
        if (!notIiyama && !initialized) {
            try {
                TVLog.i(TAG,"MiddleWare "+UNFAdapterManager.getMiddleVersion(TVPrefs.mainActivity)+", requesting API instance");
                UserAPI userAPI=UserAPI.getInstance();
                TVLog.i(TAG,"Calling init");
                initialized=userAPI.init(TVPrefs.mainActivity);
            } catch (Throwable e) {
                TVLog.i(TAG,"Not a Iiayama Monitor: "+e.toString());
                notIiyama=true;
            }
            if (!initialized)
                TVLog.i(TAG,"Failed to initialize Iiyama Control");
        }
        TVLog.i(TAG,"Done initializing: "+initialized);
        return initialized;
    }

    public static boolean isIiyama() {
        String brand= Build.BRAND.toLowerCase();
        // Compares the lower-cased device brand against two prefixes.
        return brand.startsWith("iiyama") || brand.startsWith("xbh");
    }

    public static void shutdown() {
        if (init()) {
            SystemHelper sh = new SystemHelper();
            sh.powerOff();
        }
    }

    public static void enableWOL() {
        if (init()) {
            SystemHelper sh = new SystemHelper();
            sh.setWOLStatus(true);
        }
    }

    public static void setLEDColor(int rgb) {
        // Masks the color to its low 24 bits and writes it as six uppercase hex digits after the
        // fixed prefix, so 0xFF123456 is sent as 123456.
        TVUtils.execute_as_root(new String[]{"echo w 0x66"+String.format("%06X",rgb&0x00FFFFFF)+" > /sys/devices/platform/led_con_h/zigbee_reset"});
    }

}
