/*
 * Finds the configuration file with superuser rights, and falls back to a delegate chosen by SDK
 * level when root is missing or no legacy path holds a file. The first hasRoot call runs `su` and
 * caches the outcome in a nullable field, so later calls spawn no process. File checks, reads and
 * writes each run their own `su -c` shell command, with paths wrapped by shellQuote. Direct writes
 * are always reported as unsupported.
 */
package com.ralleren.storage.impl.strategy

import android.content.Context
import android.os.Build
import com.ralleren.storage.api.StoragePaths
import java.io.File

/**
 * Stratégie pour appareils rootés.
 * 
 * Utilise l'accès root pour contourner les restrictions Android
 * et accéder directement aux fichiers via `su`.
 */
class RootAccessStrategy(
    private val delegate: AccessStrategy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ScopedAccessStrategy()
    } else {
        LegacyAccessStrategy()
    }
) : AccessStrategy {
    
    // Null means root has not been probed yet. There is no locking, so two concurrent first calls
    // may both run `su`.
    private var isRootAvailable: Boolean? = null
    
    override fun configFile(context: Context, paths: StoragePaths): File {
        if (hasRoot()) {
            // Avec root, on peut accéder à n'importe quel chemin
            for (path in paths.getAllLegacyPaths()) {
                val file = File(path)
                // Legacy paths are tried in the order getAllLegacyPaths returns them. The first
                // one that root sees as a regular file wins.
                if (fileExistsWithRoot(path)) {
                    return file
                }
            }
        }
        
        // Fallback vers la stratégie de base
        return delegate.configFile(context, paths)
    }
    
    override fun canAccessLegacy(paths: StoragePaths): Boolean {
        return hasRoot()
    }
    
    override fun strategyName(): String = "Root"
    
    override fun supportsDirectWrite(): Boolean {
        // Always false here, whatever the delegate would report.
        return false
    }
    
    fun hasRoot(): Boolean {
        if (isRootAvailable == null) {
            isRootAvailable = checkRootAccess()
        }
        return isRootAvailable ?: false
    }
    
    private fun checkRootAccess(): Boolean {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "echo test"))
            // Only an exit status of 0 counts as root. waitFor blocks until `su` finishes.
            process.waitFor() == 0
        } catch (_: Exception) {
            false
        }
    }
    
    // Protège un argument pour la commande shell passée à `su -c`
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
    
    private fun fileExistsWithRoot(path: String): Boolean {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "test -f ${shellQuote(path)} && echo 1 || echo 0"))
            try {
                val reader = process.inputStream.bufferedReader()
                // Standard output is read to the end before waitFor, so the child never stalls on
                // a full pipe.
                val output = reader.use { it.readText() }
                process.waitFor()
                // Any output other than the echoed "1", including empty output, counts as missing.
                output.trim() == "1"
            } finally {
                process.destroy()
            }
        } catch (_: Exception) {
            false
        }
    }
    
    /**
     * Lecture de fichier via root (dernier recours)
     */
    fun readFileWithRoot(path: String): String? {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "cat ${shellQuote(path)}"))
            val reader = process.inputStream.bufferedReader()
            val text = reader.use { it.readText() }
            // A non-zero exit discards whatever text was read and returns null.
            if (process.waitFor() == 0) {
                text
            } else null
        } catch (_: Exception) {
            null
        }
    }
    
    /**
     * Écriture de fichier via root (si nécessaire)
     */
    fun writeFileWithRoot(path: String, content: String): Boolean {
        return try {
            // Écrire via su à partir d'un fichier temporaire
            val tempFile = File.createTempFile("tvslide", ".tmp")
            try {
                tempFile.writeText(content)
                
                // The content goes through the temp file, not the command line, so its characters
                // need no shell quoting.
                val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "cat ${shellQuote(tempFile.absolutePath)} > ${shellQuote(path)}"))
                val result = process.waitFor() == 0
                
                result
            } finally {
                // The temp file is deleted whether `su` succeeded or threw.
                tempFile.delete()
            }
        } catch (_: Exception) {
            false
        }
    }
}
