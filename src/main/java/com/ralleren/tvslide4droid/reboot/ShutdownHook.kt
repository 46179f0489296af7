package com.ralleren.tvslide4droid.reboot

import android.content.Context

/**
 * Hook invoked by [AppRebooter] immediately before the restart is triggered.
 * Does nothing by default.
 */
interface ShutdownHook {
    /**
     * The default body is empty, so implementers override it only when they need it.
     */
    fun onBeforeRestart(context: Context) {
    }
}
