/*
 * Reacts to connectivity broadcasts. When the active network is connected, it refreshes the ADB
 * keys and then enables ADB through root; otherwise it only logs.
 */
package com.ralleren.tvslide4droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    public void onReceive(Context context, Intent intent) {
        TVLog.i(TAG, "Network connectivity change");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A null active network means there is no network at all, and it is handled like a
        // disconnected one.
        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            TVLog.i(TAG, "Network " + activeNetwork.getTypeName() + " connected");
            TVUtils.updateADBKeys();
            TVUtils.rootEnableADB();
        } else {
            TVLog.i(TAG, "There's no network connectivity");
        }
    }
}
