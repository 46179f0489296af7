package com.ralleren.tvslide4droid.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * BroadcastReceiver pour le démarrage automatique après un boot
 * Démarre le WifiWatchdogService si boot/quick-boot/locked-boot détecté
 */
class WifiWatchdogBootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "WifiWatchdogBoot"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return

        val action = intent.action ?: return
        Log.d(TAG, "Action reçue: $action")

        // Liste des actions supportées pour déclencher le boot
        val supportedActions = listOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"
        )

        // Both BOOT_COMPLETED and LOCKED_BOOT_COMPLETED can arrive in the same boot, so this block
        // may run twice. The second scheduling replaces the same PendingIntent.
        if (action in supportedActions) {
            Log.i(TAG, "Boot détecté, démarrage du Wi-Fi Watchdog")

            // Vérifier si le watchdog est activé
            val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
            // A missing key defaults to enabled, as in the other readers of this flag.
            val enabled = prefs.getBoolean("watchdog_enabled", true)

            if (enabled) {
                // Démarrer le service
                WifiWatchdogService.startWatchdogService(context)

                // Programmer l'alarme pour les checks périodiques
                WifiWatchdogAlarmManager.scheduleAlarm(context)
            } else {
                Log.d(TAG, "Watchdog désactivé, service non démarré")
            }
        }
    }
}
