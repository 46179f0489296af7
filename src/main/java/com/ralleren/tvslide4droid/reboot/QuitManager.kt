/*
 * Shuts the app down on a background thread, optionally clearing its default-launcher preference,
 * resetting the player, rebooting through root and scheduling a restart. A synchronized
 * check-and-set on TVUtils.isQuitting lets one quit run at a time, and callers that arrive while
 * it is set do nothing. On API 34 and later the restart goes through ProcessPhoenix; below that an
 * exact alarm fires RestartReceiver. With nukeit the process reports EXTINCTION and calls
 * exitProcess; otherwise the main activity is finished and the flag is cleared again.
 */
package com.ralleren.tvslide4droid.reboot

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.jakewharton.processphoenix.ProcessPhoenix
import com.ralleren.launcher.MonitoringStatus
import com.ralleren.tvslide4droid.TVLog
import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVUtils
import kotlin.system.exitProcess

/**
 * Leaves the application, optionally restarting it or rebooting the device.
 */
object QuitManager {

    const val TAG = "QuitManager"

    /**
     * A restartDelay of zero or less means no delay was given, and a default is chosen further
     * down.
     */
    @JvmStatic
    @JvmOverloads
    fun quitApplication(
        restart: Boolean,
        reinitAll: Boolean,
        nukeit: Boolean,
        reboot: Boolean,
        keeplauncher: Boolean,
        clearWatchdog: Boolean = false,
        restartDelay: Long = -1
    ) {
        // Runs off the UI thread so the sleeps below do not block it; UI work is posted back with
        // runOnUiThread.
        Thread {
            var delay = restartDelay
            TVPrefs.mainActivity.waitForStartupThreadToFinish()
            // A reboot request clears the flag first, so its claim below succeeds even while
            // another quit is in progress.
            if (reboot) {
                TVUtils.isQuitting = false
            }
            // Atomic check-and-set on the QuitManager monitor: only the caller that finds the flag
            // clear gets true.
            val claimed = synchronized(QuitManager) {
                val free = !TVUtils.isQuitting
                TVUtils.isQuitting = true
                free
            }
            if (claimed) {

                // Lock task is left only when not rebooting, and any exception from stopLockTask
                // is ignored.
                if (!reboot) {
                    try {
                        TVPrefs.mainActivity.stopLockTask()
                    } catch (_: Exception) {
                    }
                }

                // drop this app's preferred-activity (default launcher) settings
                if (!keeplauncher) {
                    TVPrefs.mainActivity.packageManager.clearPackagePreferredActivities(TVPrefs.mainActivity.packageName)
                }

                TVLog.w(TAG, "Leaving application now.")

                if (reinitAll) {
                    TVPrefs.mainActivity.resetPlayer(true, clearWatchdog)
                }

                TVLog.w(TAG, "Stopping network services.")
                TVPrefs.mainActivity.stopWebService()

                if (reboot) {
                    TVLog.w(TAG, "Rebooting")
                    TVUtils.rootReboot(TVPrefs.mainActivity)
                }

                TVLog.w(TAG, "Finishing activity.")
                if (restart) {
                    // force delay when no 'restartDelay' parameter
                    if (delay <= 0) {
                        // With restartDelay -1, nukeit gives 2000 ms and the normal path gives
                        // 5000 ms.
                        delay = if (nukeit) 2000 else 5000
                    }
                    // Integer division, so 2500 ms is logged as 2s.
                    TVLog.w(TAG, "Scheduling restart in ${delay / 1000}s.")
                    if (!nukeit) {
                        TVPrefs.mainActivity.runOnUiThread {
                            Toast.makeText(
                                TVPrefs.mainActivity,
                                ">>> RESTARTING APPLICATION IN ${delay / 1000} SECONDS <<<",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    // On API 34 and later the rebirth is posted in this process, or triggered
                    // before exit when nuking. Below that, an exact alarm fires RestartReceiver.
                    if (Build.VERSION.SDK_INT >= 34) {
                        // When nuking, nothing is posted here; the rebirth is triggered in the
                        // nukeit branch below, before exitProcess.
                        if (!nukeit) {
                            TVPrefs.mainActivity.runOnUiThread {
                                Handler(Looper.getMainLooper())
                                    .postDelayed(
                                        { ProcessPhoenix.triggerRebirth(TVPrefs.mainActivity) },
                                        delay
                                    )
                            }
                        }
                    } else {
                        // broadcast-based restart
                        val context = TVPrefs.mainActivity.applicationContext
                        val intent = Intent(context, RestartReceiver::class.java)

                        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
                        // each call, so a later setExact replaces an earlier pending alarm.
                        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
                        val alarmManager =
                            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        alarmManager.setExact(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + delay,
                            pendingIntent
                        )

                        TVLog.w(TAG, "Broadcast-based restart scheduled.")
                    }
                }

                // This pause is fixed at 2500 ms and does not depend on delay.
                if (!nukeit) {
                    try {
                        Thread.sleep(2500)
                    } catch (_: Exception) {
                    }
                    TVPrefs.mainActivity.finish()
                } else {
                    try {
                        Thread.sleep(200)
                    } catch (_: Exception) {
                    }
                    TVPrefs.mainActivity.reportStatus(MonitoringStatus.EXTINCTION)
                    if (restart && Build.VERSION.SDK_INT >= 34) {
                        try {
                            // 200 ms have already been slept, so the total wait matches delay;
                            // with delay 2000 this sleeps 1800 ms.
                            Thread.sleep((delay - 200).coerceAtLeast(0))
                        } catch (_: Exception) {
                        }
                        ProcessPhoenix.triggerRebirth(TVPrefs.mainActivity)
                    }
                    exitProcess(0)
                }

                // Reached only on the non-nukeit path, because exitProcess does not return;
                // clearing the flag lets a later quit be claimed.
                TVUtils.isQuitting = false
            }
        }.start()
    }
}
