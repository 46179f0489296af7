/*
 * Keeps one configuration file, located by the strategy from the context and paths, behind a
 * single read-write lock. Reads, existence checks and exports share the read lock, while writes,
 * imports and default creation take the write lock. Writes and imports first fill a sibling file
 * named after the config with a .tmp suffix, then rename it over the target, and delete it on any
 * failure. Every operation that returns a StorageResult catches all exceptions and turns them into
 * Err with the message prefixed by "Operation failed: ", so callers receive failures as values
 * rather than thrown exceptions.
 */
package com.ralleren.storage.impl

import android.content.Context
import android.net.Uri
import android.util.Log
import com.ralleren.storage.api.StoragePaths
import com.ralleren.storage.api.StorageResult
import com.ralleren.storage.api.StorageService
import com.ralleren.storage.impl.strategy.AccessStrategy
import java.io.File
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Service de stockage pour Android API < 30 (legacy).
 */
class StorageServiceLegacy(
    private val context: Context,
    private val paths: StoragePaths,
    private val strategy: AccessStrategy
) : StorageService {

    /**
     * Lets several readers run at once while a writer excludes everyone else.
     * ReentrantReadWriteLock cannot upgrade a held read lock to the write lock, which is why
     * readConfig releases its read lock before locking for writing.
     */
    private val configLock = ReentrantReadWriteLock()

    companion object {
        private const val TAG = "StorageServiceLegacy"
    }

    /**
     * Returns the file text, or an empty string after creating an empty file when none exists, so
     * a first read leaves a file on disk.
     */
    override fun readConfig(): StorageResult<String> = configLock.read {
        try {
            val configFile = strategy.configFile(context, paths)
            Log.d(TAG, "Lecture config depuis: ${configFile.absolutePath}")

            // Crée le fichier s'il n'existe pas
            val content = if (configFile.exists()) {
                configFile.readText()
            } else {
                // Passe du verrou de lecture au verrou d'écriture (non atomique), puis reprend le verrou de lecture
                configLock.readLock().unlock()
                try {
                    configLock.writeLock().lock()
                    try {
                        // Checked again under the write lock because another thread may have
                        // created or written the file while no lock was held.
                        if (!configFile.exists()) {
                            configFile.parentFile?.mkdirs()
                            configFile.createNewFile()
                        }
                    } finally {
                        configLock.writeLock().unlock()
                    }
                } finally {
                    // Taken again in finally because the enclosing read block unlocks the read
                    // lock when it exits and must find a hold to release.
                    configLock.readLock().lock()
                }
                ""
            }

            StorageResult.Ok(content)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }

    /**
     * For example, with a config named app.json the text lands in app.json.tmp first and replaces
     * app.json only through the rename.
     */
    override fun writeConfig(text: String): StorageResult<Unit> = configLock.write {
        try {
            val configFile = strategy.configFile(context, paths)

            Log.d(TAG, "Écriture config vers: ${configFile.absolutePath}")

            // Crée les dossiers parents si nécessaires
            configFile.parentFile?.mkdirs()

            // Écriture atomique: fichier temporaire puis renommage
            val tempFile = File(
                configFile.parentFile,
                "${configFile.name}.tmp"
            )

            try {
                tempFile.writeText(text)
                // renameTo reports failure by returning false rather than throwing, so the failure
                // is turned into an IOException here; the catch below rethrows it and the outer
                // catch returns it as Err.
                if (!tempFile.renameTo(configFile)) {
                    tempFile.delete()
                    throw IOException("Impossible de renommer le fichier temporaire")
                }

                Log.d(TAG, "Config écrite avec succès (${text.length} caractères)")
            } catch (e: Exception) {
                // Removes any partly written temp file whatever failed, whether the write or the
                // rename.
                tempFile.delete()
                throw e
            }
            StorageResult.Ok(Unit)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }

    override fun importConfigFrom(uri: Uri): StorageResult<Unit> = configLock.write {
        try {
            val configFile = strategy.configFile(context, paths)

            Log.d(TAG, "Import config depuis URI: $uri vers ${configFile.absolutePath}")

            // Crée les dossiers parents si nécessaires
            configFile.parentFile?.mkdirs()

            // Copie via fichier temporaire pour écriture atomique
            val tempFile = File(
                configFile.parentFile,
                "${configFile.name}.tmp"
            )

            try {
                // A null stream from the resolver counts as failure through the elvis throw; use
                // closes both streams before the rename runs.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                } ?: throw IllegalArgumentException("Impossible d'ouvrir l'URI: $uri")

                if (!tempFile.renameTo(configFile)) {
                    tempFile.delete()
                    throw IOException("Impossible de renommer le fichier temporaire")
                }

                Log.d(TAG, "Import réussi")
            } catch (e: Exception) {
                tempFile.delete()
                throw e
            }
            StorageResult.Ok(Unit)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }

    override fun exportConfigTo(uri: Uri): StorageResult<Unit> = configLock.read {
        try {
            val configFile = strategy.configFile(context, paths)

            Log.d(TAG, "Export config depuis ${configFile.absolutePath} vers URI: $uri")

            // Checked first so a missing config gives an explicit error naming its path.
            if (!configFile.exists()) {
                throw IllegalStateException("Le fichier de configuration n'existe pas: ${configFile.absolutePath}")
            }

            context.contentResolver.openOutputStream(uri)?.use { output ->
                configFile.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: throw IllegalArgumentException("Impossible d'ouvrir l'URI en écriture: $uri")

            Log.d(TAG, "Export réussi")
            StorageResult.Ok(Unit)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }

    /**
     * Touches no files and returns Ok on every call.
     */
    override fun migrateLegacyIfNeeded(): StorageResult<Unit> = try {
        Log.d(TAG, "API < 30: pas de migration nécessaire")
        // En legacy, pas de migration à faire (déjà sur l'ancien système)
        StorageResult.Ok(Unit)
    } catch (e: Exception) {
        StorageResult.Err("Operation failed: ${e.message}", e)
    }

    /**
     * Takes no lock and does not check that the file exists; it only reports the path the strategy
     * resolves.
     */
    override fun configLocationHint(): String {
        return strategy.configFile(context, paths).absolutePath
    }

    override fun configExists(): Boolean = configLock.read {
        val configFile = strategy.configFile(context, paths)
        configFile.exists()
    }

    /**
     * Writes only when the file is absent, so an existing config is never overwritten; unlike
     * writeConfig it writes the target directly, without a temp file.
     */
    override fun createDefaultConfigIfNeeded(defaultContent: String): StorageResult<Unit> = configLock.write {
        try {
            val configFile = strategy.configFile(context, paths)
            if (!configFile.exists()) {
                Log.d(TAG, "Création du fichier de config par défaut: ${configFile.absolutePath}")
                val parent = configFile.parentFile
                parent?.mkdirs()
                configFile.writeText(defaultContent)
                Log.d(TAG, "Fichier créé avec ${defaultContent.length} caractères")
            } else {
                Log.d(TAG, "Le fichier existe déjà, pas de création")
            }
            StorageResult.Ok(Unit)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }
}
