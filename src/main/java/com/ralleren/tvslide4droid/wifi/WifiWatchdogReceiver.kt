package com.ralleren.tvslide4droid.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

/**
 * BroadcastReceiver pour les changements d'état réseau et Wi-Fi
 * Déclenche un check rapide du service s'il détecte des événements
 * ou sauvegarde le SSID en cas de connexion réussie
 * Traite NETWORK_STATE_CHANGED, WIFI_STATE_CHANGED et TIME_TICK
 */
class WifiWatchdogReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "WifiWatchdogReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return

        val action = intent.action ?: return
        Log.d(TAG, "Action reçue: $action")

        when (action) {
            WifiManager.NETWORK_STATE_CHANGED_ACTION -> handleNetworkStateChange(context, intent)
            WifiManager.WIFI_STATE_CHANGED_ACTION -> handleWifiStateChange(intent)
            // TIME_TICK is delivered only to receivers registered at runtime, so this branch runs
            // only while such a registration is alive.
            Intent.ACTION_TIME_TICK -> handleTimeTick(context)
        }
    }

    /**
     * Gère les ticks d'horloge (appelé toutes les minutes si l'app est en mémoire)
     * Déclenche un check léger
     */
    private fun handleTimeTick(context: Context) {
        try {
            val intent = Intent(context, WifiWatchdogService::class.java).apply {
                action = "com.ralleren.tvslide4droid.wifi.CHECK"
            }
            // From API 26, background starts must use startForegroundService, and the service then
            // has to call startForeground within a few seconds. Any exception thrown here is
            // logged and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors du TIME_TICK: ${e.message}")
        }
    }

    /**
     * Gère les changements d'état réseau
     * Détecte déconnexion/connexion et déclenche watchdog ou sauvegarde SSID
     */
    private fun handleNetworkStateChange(context: Context, intent: Intent) {
        try {
            // A missing NetworkInfo extra ends handling silently.
            val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
            if (networkInfo == null) return

            val state = networkInfo.state
            Log.d(TAG, "État réseau: $state")

            when (state) {
                // This runs on every disconnect event, including those caused by forceWifiReset
                // toggling Wi-Fi. Each such event starts the service and attempts a reconnect.
                NetworkInfo.State.DISCONNECTED -> {
                    Log.w(TAG, "Déconnexion Wi-Fi détectée")
                    // Trigger un check immédiat
                    startWatchdogService(context)
                    // Tentative de reconnexion au dernier réseau connu
                    attemptReconnect(context)
                }

                // The SSID saved here is what attemptReconnect later looks up.
                NetworkInfo.State.CONNECTED -> {
                    Log.i(TAG, "Connexion Wi-Fi établie")
                    // Sauvegarder le SSID actuellement connecté
                    saveCurrentSsid(context)
                }

                else -> {
                    // SCANNING, CONNECTING, SUSPENDED, DISCONNECTING : ignorés
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors du traitement du changement d'état réseau: ${e.message}")
        }
    }

    /**
     * Gère les changements d'état Wi-Fi (activé/désactivé)
     */
    private fun handleWifiStateChange(intent: Intent) {
        // A missing extra gives WIFI_STATE_UNKNOWN, which matches no branch. This handler only
        // logs.
        val wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
        when (wifiState) {
            WifiManager.WIFI_STATE_ENABLED -> {
                Log.d(TAG, "Wi-Fi activé")
            }
            WifiManager.WIFI_STATE_DISABLED -> {
                Log.d(TAG, "Wi-Fi désactivé")
            }
            WifiManager.WIFI_STATE_ENABLING -> {
                Log.d(TAG, "Wi-Fi en cours d'activation...")
            }
            WifiManager.WIFI_STATE_DISABLING -> {
                Log.d(TAG, "Wi-Fi en cours de désactivation...")
            }
        }
    }

    private fun startWatchdogService(context: Context) {
        WifiWatchdogService.startWatchdogService(context)
    }

    /**
     * Tentative de reconnexion automatique au dernier SSID connu (Heuristique simple)
     */
    private fun attemptReconnect(context: Context) {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

            // Does nothing when Wi-Fi is off, so the enable check further down only matters if
            // Wi-Fi turns off during the loop.
            if (wifiManager == null || !wifiManager.isWifiEnabled) return

            // Vérifier si on a un SSID connu à reconnecter
            val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
            // Both a missing key and a null value become "", which means no SSID has been saved.
            val lastSsid = prefs.getString("last_conn_ssid", "") ?: ""

            if (lastSsid.isEmpty()) {
                Log.d(TAG, "Pas de dernier SSID connu pour la reconnexion")
                return
            }

            Log.d(TAG, "Tentative de reconnexion à: $lastSsid")

            // Logique basique : parcourir les configurations enregistrées par le système
            // et trouver celle qui matche le SSID passé
            @Suppress("DEPRECATION")
            val configs = wifiManager.configuredNetworks
            // A null list skips straight to the "not found" log.
            if (configs != null) {
                for (config in configs) {
                    // Le SSID dans WifiConfiguration est entouré de guillemets
                    val ssid = config.SSID
                    // Exact match once quotes are removed, the same way the saved SSID was
                    // stored, and the first config in list order wins.
                    if (ssid != null && ssid.replace("\"", "") == lastSsid) {
                        Log.d(TAG, "Réseau trouvé, activation du networkId: ${config.networkId}")
                        // Connexion via l'ID réseau enregistré
                        @Suppress("DEPRECATION")
                        wifiManager.enableNetwork(config.networkId, true)
                        if (!wifiManager.isWifiEnabled) {
                            wifiManager.setWifiEnabled(true)
                        }
                        // Returns after the first match, so at most one network is enabled per
                        // disconnect.
                        wifiManager.reconnect()
                        Log.i(TAG, "Reconnexion initiée vers: $lastSsid")
                        return
                    }
                }
            }
            Log.d(TAG, "Réseau $lastSsid non trouvé dans les configurations")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la tentative de reconnexion: ${e.message}")
        }
    }

    /**
     * Fonction utilitaire pour sauvegarder le SSID courant
     */
    private fun saveCurrentSsid(context: Context) {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val info = wifiManager?.connectionInfo
            if (info != null) {
                // All quotes are removed, so "\"Home\"" is saved as Home. The unknown-SSID check
                // is done on the stripped value.
                val ssid = info.ssid?.replace("\"", "")
                if (ssid != null && ssid.isNotEmpty() && ssid != WifiManager.UNKNOWN_SSID) {
                    val prefs = context.getSharedPreferences("wifi_watchdog_prefs", Context.MODE_PRIVATE)
                    prefs.edit().putString("last_conn_ssid", ssid).apply()
                    Log.d(TAG, "SSID sauvegardé: $ssid")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la sauvegarde du SSID: ${e.message}")
        }
    }
}
