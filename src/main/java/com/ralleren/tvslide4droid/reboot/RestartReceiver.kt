/*
 * Relaunches the app when the exact alarm that QuitManager sets below API 34 fires, by starting
 * the package's launch activity.
 */
package com.ralleren.tvslide4droid.reboot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralleren.tvslide4droid.TVLog

class RestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        TVLog.w("QuitManager", "RestartReceiver woken up by AlarmManager.")
        val packageManager = context.packageManager
        val startActivityIntent: Intent? =
            packageManager.getLaunchIntentForPackage(context.packageName)
        // Without a launch intent, the error is logged and no restart happens.
        if (startActivityIntent == null) {
            TVLog.e("QuitManager", "RestartReceiver: Launch Intent not found, cannot restart.")
            return
        }
        // NEW_TASK is required because the receiver's context is not an activity.
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(startActivityIntent)
    }
}
