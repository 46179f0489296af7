/*
 * Keeps a repeating one-minute wakeup running by chaining one-shot exact alarms, so the watchdog
 * service keeps being restarted even in Doze. scheduleAlarm arms the first alarm. Each time it
 * fires, onReceive reads the "watchdog_enabled" preference and, if it is true, starts
 * WifiWatchdogService and arms the next alarm. cancelAlarm builds an equal PendingIntent (same
 * component, action and request code) so that AlarmManager can find and drop the pending alarm.
 */
package com.ralleren.tvslide4droid.wifi

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * AlarmManager broadcast receiver qui déclenche périodiquement les checks Wi-Fi
 * Utilise setExactAndAllowWhileIdle pour se déclencher même en mode Doze
 */
class WifiWatchdogAlarmManager : BroadcastReceiver() {

    companion object {
        private const val TAG = "WifiWatchdogAlarm"
        private const val ACTION_ALARM = "com.ralleren.tvslide4droid.wifi.ALARM"
        /**
         * Together with the explicit component and ACTION_ALARM, this identifies the
         * PendingIntent; scheduling and cancelling must use the same values or cancel will not
         * match.
         */
        private const val REQUEST_CODE = 9002
        /**
         * The next alarm fires one minute after the previous onReceive, not on a fixed grid.
         */
        private const val ALARM_INTERVAL_MS = 60_000L  // 1 minute

        /**
         * Programme la première alarme
         */
        fun scheduleAlarm(context: Context) {
            Log.d(TAG, "Programmation de l'alarme")
            scheduleNextAlarm(context)
        }

        /**
         * Programme la prochaine alarme dans 1 minute
         */
        private fun scheduleNextAlarm(context: Context) {
            // When the service is unavailable, nothing is armed and the chain stops until
            // scheduleAlarm is called again.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: run {
                    Log.e(TAG, "AlarmManager non disponible")
                    return
                }

            val intent = Intent(context, WifiWatchdogAlarmManager::class.java).apply {
                action = ACTION_ALARM
            }

            // AlarmManager replaces an earlier alarm that has an equal PendingIntent, so repeated
            // scheduleAlarm calls leave one pending alarm rather than stacking them.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_IMMUTABLE exists only from API 23, hence the version branch.
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )

            // elapsedRealtime keeps counting through deep sleep, which matches
            // ELAPSED_REALTIME_WAKEUP; at 1_000_000 ms, triggerAt is 1_060_000.
            val triggerAt = SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS

            // A failure here is only logged, so the chain silently ends with no alarm armed.
            try {
                // setExactAndAllowWhileIdle se déclenche aussi en mode Doze
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent
                    )
                } else {
                    @Suppress("DEPRECATION")
                    alarmManager.setExact(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent
                    )
                }
                // Integer division: 60_000 / 1000 / 60 gives 1.
                Log.d(TAG, "Prochaine alarme dans ${ALARM_INTERVAL_MS / 1000 / 60} minutes")
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de la programmation de l'alarme: ${e.message}")
            }
        }

        /**
         * Annule l'alarme
         */
        fun cancelAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return

            val intent = Intent(context, WifiWatchdogAlarmManager::class.java).apply {
                action = ACTION_ALARM
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )

            alarmManager.cancel(pendingIntent)
            Log.d(TAG, "Alarme annulée")
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent also returns here, because null != ACTION_ALARM.
        if (intent?.action != ACTION_ALARM) return

        Log.d(TAG, "Alarme déclenchée")

        // Vérifier si le watchdog est activé
        val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
        // A missing preference counts as enabled.
        val enabled = prefs.getBoolean("watchdog_enabled", true)

        // When disabled, no next alarm is armed, so the chain ends here.
        if (enabled) {
            // Démarrer le service watchdog
            WifiWatchdogService.startWatchdogService(context)

            // Programmer la prochaine alarme
            scheduleNextAlarm(context)
        }
    }
}
