/*
 * Runs a foreground service that watches the Wi-Fi link and power-cycles the radio when it is on
 * but not connected. onCreate posts the ongoing notification and registers a WifiWatchdogReceiver
 * for time-tick and Wi-Fi state broadcasts. onStartCommand either stops the service, when the
 * enabled preference is false, or calls performWifiCheck. That check records the current SSID,
 * counts ticks up to the poll interval, then resets Wi-Fi and counts failures, turning Wi-Fi off
 * once failures reach the disable threshold. Settings and the last SSID live in the PREF_NAME
 * preferences, while the tick counter and SSID cache sit in the companion, shared across
 * instances.
 */
package com.ralleren.tvslide4droid.wifi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.ralleren.tvslide4droid.TVSlideActivity

class WifiWatchdogService : Service() {

    private var receiver: WifiWatchdogReceiver? = null
    /**
     * Guards registerWifiReceiver so the receiver is never registered twice, and lets unregister
     * skip when nothing was registered.
     */
    private var receiverRegistered = false

    /**
     * Per instance, unlike tickCounter, so a recreated service starts at zero failures. It is
     * cleared only by a connected check at the end of an interval.
     */
    private var failureCounter: Int = 0

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Service onCreate")
        createNotificationChannel()
        // startForegroundService on API 26+ obliges the service to call startForeground promptly,
        // so it is done here before any start command runs.
        startForeground(NOTIFICATION_ID, buildNotification("Wi-Fi Watchdog actif"))
        registerWifiReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service onStartCommand - action: ${intent?.action}")

        // A missing preference counts as enabled, and START_NOT_STICKY keeps the system from
        // recreating a service that stopped itself.
        if (!isWatchdogEnabled()) {
            Log.d(TAG, "Watchdog désactivé, arrêt du service")
            stopSelf()
            return START_NOT_STICKY
        }

        registerWifiReceiver()
        // Every start command also counts as one tick toward the poll interval.
        performWifiCheck()

        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "Service onDestroy")
        unregisterWifiReceiver()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun performWifiCheck() {
        try {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager

            if (connectivityManager == null || wm == null) {
                Log.e(TAG, "Impossible d'obtenir les services système")
                return
            }

            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            val wifiEnabled = wm.isWifiEnabled
            val wifiConnected = networkInfo != null && networkInfo.isConnected

            if (wifiEnabled && wifiConnected) {
                val info = wm.connectionInfo
                if (info != null && info.ssid != null) {
                    // Strips the quotes Android puts around SSIDs, so "Home" is stored as Home,
                    // the form attemptReconnect matches.
                    saveLastSsid(info.ssid.replace("\"", ""))
                }
            }

            val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
            val disableAfter = prefs.getInt(PREF_DISABLE_AFTER, DEFAULT_DISABLE_AFTER)
            val pollInterval = prefs.getInt(PREF_POLL_INTERVAL, DEFAULT_POLL_INTERVAL)

            // Checked on every call, not only at interval ends. With disableAfter 3, the call
            // after the third failed reset turns Wi-Fi off and returns before counting a tick. The
            // default 0 skips this branch entirely.
            if (failureCounter >= disableAfter && disableAfter > 0) {
                if (wifiEnabled && !wifiConnected) {
                    Log.w(TAG, "Trop d'échecs de connexion (${failureCounter}), désactivation du Wi-Fi")
                    wm.setWifiEnabled(false)
                    updateNotification("Wi-Fi désactivé après $failureCounter échecs")
                    return
                }
            }

            // Counts every call, whether it comes from a broadcast or a start command.
            tickCounter++
            Log.d(TAG, "Tick $tickCounter/$pollInterval - Wi-Fi: ${if (wifiEnabled) "ON" else "OFF"} - Connecté: $wifiConnected")

            // With pollInterval 5, calls 1 to 4 return here and call 5 clears the counter and
            // evaluates. A value of 0 or less means no evaluation ever happens.
            if (tickCounter < pollInterval || pollInterval <= 0) {
                return
            }
            tickCounter = 0

            // When Wi-Fi is off, an interval ends with no action, and failureCounter keeps its
            // value.
            if (wifiEnabled) {
                if (wifiConnected) {
                    failureCounter = 0
                    updateNotification("Wi-Fi connecté")
                    Log.d(TAG, "Wi-Fi connecté, tout est OK")
                } else {
                    Log.w(TAG, "Wi-Fi activé mais non connecté - RESET Wi-Fi !")
                    updateNotification("Reset Wi-Fi en cours...")
                    resetWifi(wm)
                    // Counted whatever the reset's outcome, since resetWifi reports nothing back.
                    failureCounter++
                    updateNotification("Wi-Fi reset effectué (échec #$failureCounter)")
                }
            }

        } catch (e: Exception) {
            // Failures are only logged, and any counter changes made before the exception stay in
            // place.
            Log.e(TAG, "Erreur lors de la vérification Wi-Fi: ${e.message}")
        }
    }

    private fun resetWifi(wm: WifiManager) {
        Log.i(TAG, "=== RESET WI-FI ===")
        // Disable and enable are issued back to back without waiting or checking their return
        // values.
        wm.setWifiEnabled(false)
        wm.setWifiEnabled(true)
        Log.i(TAG, "=== RESET WI-FI TERMINÉ ===")
    }

    fun attemptReconnect() {
        try {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
            if (wm == null || !wm.isWifiEnabled) return

            val lastSsid = getLastSsid()
            if (lastSsid.isNullOrEmpty()) {
                Log.d(TAG, "Pas de dernier SSID connu")
                return
            }

            Log.d(TAG, "Tentative de reconnexion à: $lastSsid")
            // A null list falls through to the not-found log below.
            val configuredNetworks = wm.configuredNetworks

            if (configuredNetworks != null) {
                for (wifiConfig in configuredNetworks) {
                    // This is an exact match against the configured SSID, quoted or not, so saved
                    // Home matches "Home" but not "Home2". The first match in list order wins.
                    if (wifiConfig.SSID != null &&
                        (wifiConfig.SSID == "\"$lastSsid\"" || wifiConfig.SSID == lastSsid)) {
                        Log.d(TAG, "Réseau trouvé, activation: ${wifiConfig.SSID}")
                        wm.enableNetwork(wifiConfig.networkId, true)
                        if (!wm.isWifiEnabled) wm.setWifiEnabled(true)
                        wm.reconnect()
                        return
                    }
                }
            }

            Log.d(TAG, "Réseau $lastSsid non trouvé dans les réseaux configurés")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la tentative de reconnexion: ${e.message}")
        }
    }

    fun getLastSsid(): String? {
        // Preferences are read only while the shared cache is empty. A stored empty string is
        // returned as null.
        if (lastSsidCache.isEmpty()) {
            val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
            lastSsidCache = prefs.getString(PREF_LAST_SSID, "") ?: ""
        }
        return if (lastSsidCache.isNotEmpty()) lastSsidCache else null
    }

    fun saveLastSsid(ssid: String) {
        if (ssid.isEmpty()) return
        // Skips rewriting an unchanged SSID and ignores the platform placeholder reported when the
        // real SSID is unavailable.
        if (ssid == lastSsidCache || ssid == "<unknown ssid>") return

        lastSsidCache = ssid
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        prefs.edit().putString(PREF_LAST_SSID, ssid).apply()
        Log.d(TAG, "SSID sauvegardé: $ssid")
    }

    private fun isWatchdogEnabled(): Boolean {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        return prefs.getBoolean(PREF_ENABLED, true)
    }

    private fun registerWifiReceiver() {
        if (receiverRegistered) return
        // A fresh receiver object is created only when none is registered.
        receiver = WifiWatchdogReceiver()
        val filter = IntentFilter().apply {
            // TIME_TICK arrives about once a minute and only to receivers registered in code, so
            // the poll interval is roughly in minutes plus any Wi-Fi state events.
            addAction("android.intent.action.TIME_TICK")
            addAction("android.net.wifi.STATE_CHANGE")
            addAction("android.net.wifi.WIFI_STATE_CHANGED")
        }
        registerReceiver(receiver, filter)
        receiverRegistered = true
        Log.d(TAG, "Receiver enregistré")
    }

    private fun unregisterWifiReceiver() {
        val receiver = this.receiver
        if (receiverRegistered && receiver != null) {
            try {
                unregisterReceiver(receiver)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors du unregister: ${e.message}")
            }
            // Cleared even if unregistering threw, so a later registration is not blocked.
            receiverRegistered = false
            Log.d(TAG, "Receiver désenregistré")
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26, and older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Wi-Fi Watchdog", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Surveillance de la connexion Wi-Fi"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(text: String): Notification {
        // Request code 0 with the same intent means every rebuilt notification reuses one
        // PendingIntent. FLAG_IMMUTABLE is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, TVSlideActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Wi-Fi Watchdog")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification's text instead of adding a
        // second one.
        manager?.notify(NOTIFICATION_ID, buildNotification(text))
    }

    companion object {
        private const val TAG = "WifiWatchdogService"

        const val ACTION_CHECK = "com.ralleren.tvslide4droid.wifi.CHECK"
        const val ACTION_STARTUP = "com.ralleren.tvslide4droid.wifi.STARTUP"

        const val PREF_NAME = "wifi_watchdog_prefs"
        const val PREF_ENABLED = "watchdog_enabled"
        const val PREF_LAST_SSID = "last_conn_ssid"
        const val PREF_DISABLE_AFTER = "disable_after"
        const val PREF_POLL_INTERVAL = "poll_interval"

        /**
         * Zero means Wi-Fi is never switched off by the watchdog.
         */
        const val DEFAULT_DISABLE_AFTER = 0
        const val DEFAULT_POLL_INTERVAL = 5

        private const val CHANNEL_ID = "wifi_watchdog_channel"
        private const val NOTIFICATION_ID = 9001

        @Volatile
        private var tickCounter = 0

        @Volatile
        private var lastSsidCache = ""

        fun startWatchdogService(context: Context) {
            val serviceIntent = Intent(context, WifiWatchdogService::class.java).apply {
                // onStartCommand only logs the action, so this start runs the same check as any
                // other.
                action = ACTION_STARTUP
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            Log.d(TAG, "Service démarré")
        }

        fun stopWatchdogService(context: Context) {
            // Triggers onDestroy, which unregisters the receiver.
            context.stopService(Intent(context, WifiWatchdogService::class.java))
            Log.d(TAG, "Service arrêté")
        }
    }
}
