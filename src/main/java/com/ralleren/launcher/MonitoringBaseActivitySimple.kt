/*
 * Lets activities that extend it report their lifecycle through MonitoringBroadcaster: FOREGROUND
 * on resume, BACKGROUND on pause and EXTINCTION on destroy. Each report goes through reportStatus.
 */
package com.ralleren.launcher

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

/**
 * Simple base activity for automatic monitoring status reporting.
 * Just extend this class in your app's activities to get automatic status reporting.
 */
abstract class MonitoringBaseActivitySimple : AppCompatActivity() {
    
    private var isResumed = false
    
    companion object {
        private const val TAG = "MonitoringBaseActivity"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    
    override fun onResume() {
        super.onResume()
        isResumed = true
        Log.i(TAG, "🟢 Activity onResume() - reporting FOREGROUND status")
        reportStatus(MonitoringStatus.FOREGROUND)
    }
    
    override fun onPause() {
        super.onPause()
        isResumed = false
        Log.i(TAG, "🟡 Activity onPause() - reporting BACKGROUND status")
        reportStatus(MonitoringStatus.BACKGROUND)
    }
    
    override fun onDestroy() {
        Log.i(TAG, "🔴 Activity onDestroy() - reporting EXTINCTION status")
        // The status is sent before super.onDestroy(), while the activity is still a live Context
        // for the broadcast.
        reportStatus(MonitoringStatus.EXTINCTION)
        super.onDestroy()
    }
    
    /**
     * Public, so subclasses can also send SHOULD_PAUSE_MONITORING or WILL_UPDATE, which no
     * lifecycle callback here sends. Exceptions are caught and logged, so a failed report never
     * breaks the lifecycle callback.
     */
    fun reportStatus(status: MonitoringStatus) {
        try {
            Log.i(TAG, "📡 Calling MonitoringBroadcaster.sendStatus() with status: $status")
            MonitoringBroadcaster.sendStatus(this, status)
            Log.i(TAG, "✅ MonitoringBroadcaster.sendStatus() completed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error reporting status: $status", e)
        }
    }
}
