package com.ralleren.storage.impl.strategy

import android.content.Context
import com.ralleren.storage.api.StoragePaths
import java.io.File

/**
 * Stratégie pour Android 11+ (API 30+).
 * 
 * Scoped Storage est imposé, donc on utilise le stockage privé de l'app.
 */
class ScopedAccessStrategy : AccessStrategy {
    
    override fun configFile(context: Context, paths: StoragePaths): File {
        // Toujours utiliser le stockage privé de l'app avec Scoped Storage
        return File(context.filesDir, "${paths.internalDirName}/${paths.configFileName}")
    }
    
    override fun canAccessLegacy(paths: StoragePaths): Boolean {
        // Scoped Storage interdit l'accès direct aux chemins legacy
        return false
    }
    
    override fun strategyName(): String = "Scoped"
    
    override fun supportsDirectWrite(): Boolean {
        // Avec Scoped Storage, l'écriture se fait dans le répertoire privé
        return true
    }
    
    /**
     * Fichier de configuration dans le répertoire spécifique à l'app.
     * Accessible sans permission mais visible dans l'explorateur système.
     */
    fun externalConfigFile(context: Context, paths: StoragePaths): File? {
        val externalDir = context.getExternalFilesDir(paths.internalDirName)
        return externalDir?.let { File(it, paths.configFileName) }
    }
    
    /**
     * Vérifie si on peut accéder au répertoire spécifique
     */
    fun canUseExternalAppSpecific(context: Context): Boolean {
        return context.getExternalFilesDir(null) != null
    }
}
