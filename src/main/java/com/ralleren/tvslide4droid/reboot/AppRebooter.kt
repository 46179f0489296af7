package com.ralleren.tvslide4droid.reboot

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.jakewharton.processphoenix.ProcessPhoenix

/**
 * Performs a real process-level reboot via ProcessPhoenix.
 *
 * The optional [ShutdownHook] is invoked before [ProcessPhoenix.triggerRebirth]
 * is called. When no hook is given the reboot still fires.
 *
 * Two restart modes are offered:
 *  - [restartNow]   : immediate.
 *  - [restartAfter] : delayed.
 */
object AppRebooter {

    /** Immediate restart – triggers the rebirth without any delay. */
    @JvmStatic
    @JvmOverloads
    fun restartNow(activity: Activity, hook: ShutdownHook? = null) {
        // The hook runs synchronously on the caller's thread, so the rebirth starts only after it
        // returns.
        hook?.onBeforeRestart(activity)
        ProcessPhoenix.triggerRebirth(activity)
    }

    /**
     * Delayed restart – runs the rebirth after [delayMs] milliseconds on the
     * main thread.
     */
    @JvmStatic
    @JvmOverloads
    fun restartAfter(activity: Activity, delayMs: Long, hook: ShutdownHook? = null) {
        // The hook runs immediately, not when the delay ends, so its work happens delayMs before
        // the rebirth.
        hook?.onBeforeRestart(activity)
        // Posting to the main looper lets this be called from any thread; the activity stays
        // referenced until the callback runs.
        Handler(Looper.getMainLooper()).postDelayed(
            { ProcessPhoenix.triggerRebirth(activity) },
            delayMs
        )
    }
}
