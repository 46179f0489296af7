package com.ralleren.storage.impl.strategy

import android.content.Context
import android.os.Build
import android.os.Environment
import com.ralleren.storage.api.StoragePaths
import java.io.File

/**
 * Stratégie pour Android 10 et antérieurs.
 * 
 * Utilise l'accès direct aux fichiers externes avec les permissions
 * classiques READ_EXTERNAL_STORAGE et WRITE_EXTERNAL_STORAGE.
 */
class LegacyAccessStrategy : AccessStrategy {
    
    override fun configFile(context: Context, paths: StoragePaths): File {
        val mainFile = File(paths.legacyAbsolutePath)
        
        // Priorité au fichier principal
        if (mainFile.exists() && mainFile.canRead()) {
            return mainFile
        }
        
        // Chercher dans les chemins alternatifs
        for (path in paths.legacyAlternativePaths) {
            val file = File(path)
            if (file.exists() && file.canRead()) {
                return file
            }
        }
        
        // Si aucun fichier trouvé et stockage externe disponible, on suggère le chemin principal
        // pour création future
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isExternalStorageWritable()) {
            return mainFile
        }
        
        // Fallback interne si stockage externe non disponible
        return File(context.filesDir, "${paths.internalDirName}/${paths.configFileName}")
    }
    
    override fun canAccessLegacy(paths: StoragePaths): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isExternalStorageReadable()
    }
    
    override fun strategyName(): String = "Legacy"
    
    override fun supportsDirectWrite(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isExternalStorageWritable()
    }
    
    private fun isExternalStorageWritable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }
    
    private fun isExternalStorageReadable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state
    }
}
