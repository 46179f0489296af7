/*
 * Turns a MonitoringStatus into a string and sends it as the "status" extra of two broadcasts with
 * the same action. Each broadcast is limited to a different receiver package. The object keeps no
 * state, and any Context can call it.
 */
package com.ralleren.launcher

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Simple broadcaster for monitoring status events.
 * Sends one package-targeted broadcast to each launcher package.
 */
object MonitoringBroadcaster {
    
    private const val TAG = "MonitoringBroadcaster"
    private const val ACTION_MONITORING_STATUS = "example.vendor.tvslide.MONITORING_STATUS"
    private const val EXTRA_STATUS = "status"
    
    // Status constants
    const val STATUS_FOREGROUND = "FOREGROUND"
    const val STATUS_BACKGROUND = "BACKGROUND"
    const val STATUS_SHOULD_PAUSE_MONITORING = "SHOULD_PAUSE_MONITORING"
    const val STATUS_EXTINCTION = "EXTINCTION"
    const val STATUS_WILL_UPDATE = "WILL_UPDATE"
    
    fun sendStatus(context: Context, status: MonitoringStatus) {
        try {
            // The when covers every enum constant, so a new MonitoringStatus value won't compile
            // until it is mapped here; each string equals the constant's name.
            val statusString = when (status) {
                MonitoringStatus.FOREGROUND -> STATUS_FOREGROUND
                MonitoringStatus.BACKGROUND -> STATUS_BACKGROUND
                MonitoringStatus.SHOULD_PAUSE_MONITORING -> STATUS_SHOULD_PAUSE_MONITORING
                MonitoringStatus.EXTINCTION -> STATUS_EXTINCTION
                MonitoringStatus.WILL_UPDATE -> STATUS_WILL_UPDATE
            }
            
            // Limiting the intent to one package lets manifest-declared receivers there get it on
            // Android 8 and later, where most implicit broadcasts are not delivered to such
            // receivers.
            val intent = Intent(ACTION_MONITORING_STATUS).apply {
                putExtra(EXTRA_STATUS, statusString)
                // We'll target a specific package to ensure delivery
                setPackage("example.vendor.tvlauncher")
            }

            // A second Intent is needed because an Intent holds only one target package.
            val intentlauncher = Intent(ACTION_MONITORING_STATUS).apply {
                putExtra(EXTRA_STATUS, statusString)
                // We'll target a specific package to ensure delivery
                setPackage("example.vendor.tvslidelauncher")
            }
            
            // The broadcasts go out in this order; if the first send throws, the second is skipped
            // and the catch below logs the error.
            context.sendBroadcast(intent)
            context.sendBroadcast(intentlauncher)
            Log.i(TAG, "✅ SENT monitoring status broadcast: $statusString to package example.vendor.tvlauncher")
        } catch (e: Exception) {
            Log.e(TAG, "❌ FAILED to send monitoring status broadcast", e)
        }
    }
}
