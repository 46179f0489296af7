/*
 * Lets the UI control the watchdog, keeping settings in the "wifi_watchdog_prefs"
 * SharedPreferences file under the same keys that the receivers read. initialize and
 * setEnabled(true) start WifiWatchdogService and arm the minute alarm chain. setEnabled(false)
 * stores the flag, then stops the service and cancels the alarm. The other setters only write
 * values, and forceWifiReset toggles the radio off and on.
 */
package com.ralleren.tvslide4droid.wifi

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

/**
 * Gestionnaire centralisé pour le Wi-Fi Watchdog
 * Fournit des API pour initialiser, configurer et contrôler le watchdog
 */
object WifiWatchdogManager {

    private const val TAG = "WifiWatchdogManager"

    /**
     * Initialise et démarre le watchdog depuis l'UI
     */
    fun initialize(context: Context) {
        Log.i(TAG, "Initialisation du Wi-Fi Watchdog")

        val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
        // A missing key defaults to true, the same as in the receivers, so a fresh install starts
        // the watchdog.
        val enabled = prefs.getBoolean("watchdog_enabled", true)

        if (enabled) {
            // Démarrer le service
            WifiWatchdogService.startWatchdogService(context)

            // Programmer l'alarme
            WifiWatchdogAlarmManager.scheduleAlarm(context)

            Log.i(TAG, "Wi-Fi Watchdog initialisé et démarré")
        } else {
            Log.i(TAG, "Wi-Fi Watchdog désactivé")
        }
    }

    /**
     * Active ou désactive le watchdog
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        Log.i(TAG, "Watchdog ${if (enabled) "activé" else "désactivé"}")

        val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
        // apply updates the in-memory preferences at once, so an alarm firing right after already
        // sees the new flag, even though the disk write happens later.
        prefs.edit().putBoolean("watchdog_enabled", enabled).apply()

        if (enabled) {
            WifiWatchdogService.startWatchdogService(context)
            WifiWatchdogAlarmManager.scheduleAlarm(context)
        } else {
            // Both steps are needed: stopping the service alone would leave an alarm pending, and
            // cancelling alone would leave the service running.
            WifiWatchdogService.stopWatchdogService(context)
            WifiWatchdogAlarmManager.cancelAlarm(context)
        }
    }

    /**
     * Retourne l'état d'activation du watchdog
     */
    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("watchdog_enabled", true)
    }

    /**
     * Configure l'intervalle de poll
     */
    fun setPollInterval(context: Context, minutes: Int) {
        Log.d(TAG, "Intervalle de poll défini à $minutes minutes")
        val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
        // The value is stored without range checks; 0 or negative values are kept as given.
        prefs.edit().putInt("poll_interval", minutes).apply()
    }

    /**
     * Obtient l'intervalle de poll en minutes
     */
    fun getPollInterval(context: Context): Int {
        val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
        // Returns 5 when no interval was ever stored.
        return prefs.getInt("poll_interval", 5)
    }

    /**
     * Configure le nombre d'échecs avant désactivation
     */
    fun setDisableAfterFailures(context: Context, failures: Int) {
        Log.d(TAG, "Désactivation après $failures échecs")
        val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
        // Stored without validation, like the poll interval.
        prefs.edit().putInt("disable_after", failures).apply()
    }

    /**
     * Force un reset immédiat du Wi-Fi
     */
    fun forceWifiReset(context: Context) {
        Log.i(TAG, "Reset Wi-Fi forcé")
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // Only acts when Wi-Fi is currently on; a null manager or disabled Wi-Fi leaves the
            // radio untouched.
            if (wifiManager?.isWifiEnabled == true) {
                wifiManager.setWifiEnabled(false)
                // Blocks the calling thread for 500 ms between off and on, so a call on the main
                // thread freezes the UI that long.
                Thread.sleep(500)
                wifiManager.setWifiEnabled(true)
                Log.i(TAG, "Reset Wi-Fi effectué")
            }
        } catch (e: Exception) {
            // Any exception, such as a permission refusal, is logged and swallowed; the caller
            // gets no signal.
            Log.e(TAG, "Erreur lors du reset forcé: ${e.message}")
        }
    }

    /**
     * Retourne le dernier SSID connecté
     */
    fun getLastConnectedSsid(context: Context): String? {
        val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
        // Returns null until an SSID has been saved; saved values have their surrounding quotes
        // removed.
        return prefs.getString("last_conn_ssid", null)
    }
}
