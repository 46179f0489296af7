package com.ralleren.storage.impl.strategy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.ralleren.storage.api.StoragePaths
import java.io.File

/**
 * Stratégie pour Device Owner.
 * 
 * Si l'application est Device Owner, les chemins legacy lisibles sont
 * utilisés en priorité, sinon la stratégie de base prend le relais.
 */
class DeviceOwnerAccessStrategy(
    private val delegate: AccessStrategy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ScopedAccessStrategy()
    } else {
        LegacyAccessStrategy()
    }
) : AccessStrategy {
    
    override fun configFile(context: Context, paths: StoragePaths): File {
        // Device Owner peut tenter d'utiliser les chemins legacy si possible
        if (isDeviceOwner(context)) {
            // Essayer les chemins legacy d'abord
            for (path in paths.getAllLegacyPaths()) {
                val file = File(path)
                if (file.exists() && file.canRead()) {
                    return file
                }
            }
        }
        
        // Fallback vers la stratégie de base
        return delegate.configFile(context, paths)
    }
    
    override fun canAccessLegacy(paths: StoragePaths): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Sur Android 11+, accès legacy seulement si un chemin est lisible
            paths.getAllLegacyPaths().any { File(it).let { f -> f.exists() && f.canRead() } }
        } else {
            true
        }
    }
    
    override fun strategyName(): String = "DeviceOwner"
    
    override fun supportsDirectWrite(): Boolean {
        return delegate.supportsDirectWrite()
    }
    
    private fun isDeviceOwner(context: Context): Boolean {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            dpm?.isDeviceOwnerApp(context.packageName) == true
        } catch (_: Exception) {
            false
        }
    }
    
    private fun getAdminComponent(context: Context): ComponentName? {
        return try {
            ComponentName(context, "com.ralleren.tvslide4droid.AdminReceiver")
        } catch (e: Exception) {
            null
        }
    }
}
