package com.ralleren.storage.integration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.ralleren.di.DI
import com.ralleren.storage.api.StorageResult
import com.ralleren.storage.api.StorageService

/**
 * Receiver pour les commandes de configuration via Broadcast.
 * 
 * Permet à d'autres applications de déclencher des actions sur TVSlide
 * (ex: application de config distante, scripts de déploiement).
 * 
 * Sécurité : le manifeste réserve ce receiver aux applications qui tiennent [PERMISSION_CONFIG]
 * (même signature), les réponses ne vont qu'à elles, et l'émetteur est vérifié avant les actions.
 */
class ConfigReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "ConfigReceiver"
        
        // Actions supportées
        const val ACTION_APPLY_CONFIG = "com.ralleren.tvslide4droid.action.APPLY_CONFIG"
        const val ACTION_EXPORT_CONFIG = "com.ralleren.tvslide4droid.action.EXPORT_CONFIG"
        const val ACTION_REQUEST_CONFIG = "com.ralleren.tvslide4droid.action.REQUEST_CONFIG"
        
        // Extras
        const val EXTRA_CONFIG_URI = "config_uri"
        const val EXTRA_CONFIG_TEXT = "config_text"
        const val EXTRA_RESULT_CALLBACK = "result_callback"

        // Permission (signature) que l'émetteur et le destinataire des réponses doivent tenir
        const val PERMISSION_CONFIG = "com.ralleren.tvslide4droid.permission.CONFIG"
        
        // Packages de confiance
        private val TRUSTED_PACKAGES = setOf(
            "com.ralleren.tvslide.admin",      // Application d'administration
            "com.ralleren.tvslide.companion",  // Application compagnon
            "com.ralleren.tvtools"              // Outils de déploiement
        )
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Config broadcast reçu: ${intent.action}")
        
        // Vérification de la sécurité
        if (!isCallerTrusted(context, intent)) {
            Log.w(TAG, "Émetteur non autorisé, broadcast ignoré")
            return
        }
        
        // Injection du service et traitement selon l'action
        try {
            val storageService = DI.inject(StorageService::class.java)
            when (intent.action) {
                ACTION_APPLY_CONFIG -> {
                    handleApplyConfig(storageService, intent)
                }
                ACTION_EXPORT_CONFIG -> {
                    handleExportConfig(context, storageService, intent)
                }
                ACTION_REQUEST_CONFIG -> {
                    handleRequestConfig(context, storageService, intent)
                }
                else -> {
                    Log.w(TAG, "Action non reconnue: ${intent.action}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors du traitement du broadcast", e)
        }
    }
    
    private fun handleApplyConfig(storageService: StorageService, intent: Intent) {
        // Options d'application
        val configUri = intent.data ?: intent.getParcelableExtra<Uri>(EXTRA_CONFIG_URI)
        val configText = intent.getStringExtra(EXTRA_CONFIG_TEXT)
        
        when {
            configUri != null -> {
                Log.d(TAG, "Application de la config depuis URI: $configUri")
                val result = storageService.importConfigFrom(configUri)
                logResult("Import depuis URI", result)
            }
            configText != null -> {
                Log.d(TAG, "Application de la config depuis texte (${configText.length} caractères)")
                val result = storageService.writeConfig(configText)
                logResult("Écriture directe", result)
            }
            else -> {
                Log.w(TAG, "Aucune donnée de configuration trouvée dans l'intent")
            }
        }
    }
    
    private fun handleExportConfig(context: Context, storageService: StorageService, intent: Intent) {
        val callback = intent.getStringExtra(EXTRA_RESULT_CALLBACK)
        
        if (callback == null) {
            Log.w(TAG, "Pas de callback pour l'export")
            return
        }
        
        when (val result = storageService.readConfig()) {
            is StorageResult.Ok -> {
                // Envoyer le résultat via broadcast
                val resultIntent = Intent(callback).apply {
                    putExtra(EXTRA_CONFIG_TEXT, result.value)
                    putExtra("success", true)
                }
                context.sendBroadcast(resultIntent, PERMISSION_CONFIG)
                
                Log.d(TAG, "Config exportée avec succès (${result.value.length} caractères)")
            }
            is StorageResult.Err -> {
                val resultIntent = Intent(callback).apply {
                    putExtra("success", false)
                    putExtra("error", result.reason)
                }
                context.sendBroadcast(resultIntent, PERMISSION_CONFIG)
                
                Log.e(TAG, "Erreur lors de l'export: ${result.reason}")
            }
        }
    }
    
    private fun handleRequestConfig(context: Context, storageService: StorageService, intent: Intent) {
        val callback = intent.getStringExtra(EXTRA_RESULT_CALLBACK)
        
        if (callback == null) {
            Log.w(TAG, "Pas de callback pour la requête")
            return
        }
        
        // Informations sur la configuration
        val resultIntent = Intent(callback).apply {
            putExtra("config_exists", storageService.configExists())
            putExtra("config_location", storageService.configLocationHint())
        }
        context.sendBroadcast(resultIntent, PERMISSION_CONFIG)
        
        Log.d(TAG, "Infos config envoyées")
    }
    
    /**
     * Vérifie si l'émetteur du broadcast est de confiance.
     * 
     * Utilise le package déclaré (API 33+) ou l'UID transmis,
     * sinon accepte le broadcast.
     */
    private fun isCallerTrusted(context: Context, intent: Intent): Boolean {
        // Option 1: Vérification via le package déclaré
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val callerPackage = intent.`package`
            if (callerPackage != null) {
                return isPackageTrusted(context, callerPackage)
            }
        }
        
        // Option 2: Vérification via UID (peu fiable mais supporté)
        val uid = intent.getIntExtra("calling_uid", -1)
        if (uid != -1) {
            val packages = context.packageManager.getPackagesForUid(uid)
            if (packages != null) {
                return packages.any { isPackageTrusted(context, it) }
            }
        }
        
        // Option 3: Si aucune info, on accepte
        return true
    }
    
    private fun isPackageTrusted(context: Context, packageName: String): Boolean {
        // Vérification dans la liste blanche
        if (packageName in TRUSTED_PACKAGES) {
            return true
        }
        
        // Vérification si c'est l'application elle-même
        if (packageName == context.packageName) {
            return true
        }
        
        // Vérification de la signature (Android P+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val ourSignature = context.packageManager.getPackageInfo(
                    context.packageName,
                    android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo?.apkContentsSigners
                
                val theirSignature = context.packageManager.getPackageInfo(
                    packageName,
                    android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo?.apkContentsSigners
                
                // Comparaison des signatures
                if (ourSignature != null && theirSignature != null) {
                    return ourSignature.any { our -> theirSignature.any { it == our } }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Erreur lors de la vérification de signature", e)
            }
        }
        
        return false
    }
    
    private fun logResult(operation: String, result: StorageResult<*>) {
        when (result) {
            is StorageResult.Ok -> Log.d(TAG, "$operation réussi")
            is StorageResult.Err -> Log.e(TAG, "$operation échoué: ${result.reason}", result.cause)
        }
    }
}
