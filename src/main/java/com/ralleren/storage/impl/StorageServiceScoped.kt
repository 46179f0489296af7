package com.ralleren.storage.impl

import android.content.Context
import android.net.Uri
import android.util.Log
import com.ralleren.storage.api.StoragePaths
import com.ralleren.storage.api.StorageResult
import com.ralleren.storage.api.StorageService
import com.ralleren.storage.impl.strategy.AccessStrategy
import com.ralleren.storage.impl.strategy.RootAccessStrategy
import java.io.File
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Implémentation du service de stockage pour Android Scoped Storage.
 * 
 * Utilise un ReentrantReadWriteLock pour permettre des lectures concurrentes
 * tout en garantissant l'exclusivité des écritures.
 * 
 * Stratégie d'écriture :
 * 1. Écriture dans un fichier .tmp
 * 2. Renommage du .tmp vers le fichier final
 * 3. En cas d'échec, suppression du .tmp
 */
class StorageServiceScoped(
    private val context: Context,
    private val paths: StoragePaths,
    private val strategy: AccessStrategy,
    private val migrator: StorageMigrator
) : StorageService {
    private val configLock = ReentrantReadWriteLock()

    companion object {
        private const val TAG = "StorageServiceScoped"
    }

    private fun destFile(): File {
        val base = strategy.configFile(context, paths)
        base.parentFile?.mkdirs()
        return base
    }

    override fun readConfig(): StorageResult<String> = configLock.read {
        try {
            val file = destFile()
            Log.d(TAG, "Lecture config depuis: ${file.absolutePath}")
            
            // Si le fichier n'existe pas, tenter une migration automatique
            if (!file.exists()) {
                Log.d(TAG, "Fichier n'existe pas, tentative de migration...")
                // Le verrou de lecture est relâché le temps de prendre le verrou d'écriture
                configLock.readLock().unlock()
                try {
                    // This second check is needed because another thread may have created the file
                    // between releasing the read lock and getting the write lock. A
                    // ReentrantReadWriteLock cannot upgrade a read hold, so this thread must not
                    // already hold the read lock when entering readConfig, or the write lock below
                    // would block.
                    configLock.writeLock().lock()
                    try {
                        if (!file.exists()) {
                            // Reentrant call: this thread already holds the write lock. Its result
                            // is ignored, so a failed migration leaves the file absent and the
                            // read below returns "".
                            migrateLegacyIfNeeded()
                        }
                    } finally {
                        configLock.writeLock().unlock()
                    }
                } finally {
                    // This is in a finally so the read lock is retaken even if migration throws.
                    // The enclosing read block always releases exactly one hold.
                    configLock.readLock().lock()
                }
            }
            
            val content = if (!file.exists()) {
                Log.d(TAG, "Aucun fichier trouvé après migration, retour chaîne vide")
                ""
            } else if (strategy is RootAccessStrategy && !file.canRead()) {
                // Vérifier si on a besoin de root pour lire
                strategy.readFileWithRoot(file.absolutePath) ?: file.readText()
            } else {
                file.readText()
            }
            StorageResult.Ok(content)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }

    /**
     * Écriture atomique de la config.
     * 
     * Stratégie :
     * 1. Écriture dans .tmp
     * 2. Renommage atomique
     * 3. En cas d'échec, cleanup du .tmp
     * 
     * Cette approche garantit qu'on ne lit jamais un fichier partiellement écrit.
     */
    override fun writeConfig(text: String): StorageResult<Unit> = configLock.write {
        try {
            val file = destFile()
            Log.d(TAG, "Écriture config vers: ${file.absolutePath}")
            
            var success = false
            
            // Essayer d'abord avec root si disponible et nécessaire
            if (strategy is RootAccessStrategy && (!file.exists() || !file.canWrite())) {
                if (strategy.writeFileWithRoot(file.absolutePath, text)) {
                    success = true
                    Log.d(TAG, "Config écrite via root")
                }
            }
            
            // Sinon, écriture classique avec fichier temporaire
            if (!success) {
                // The temp file sits in the same directory so the rename stays on one filesystem.
                val temp = File(file.parentFile, file.name + ".tmp")
                try {
                    temp.writeText(text)
                    // Renommage atomique (sur même filesystem)
                    if (!temp.renameTo(file)) {
                        temp.delete()
                        throw IOException("Impossible de renommer le fichier temporaire")
                    }
                    Log.d(TAG, "Config écrite avec succès (${text.length} caractères)")
                } catch (e: Exception) {
                    // Cleanup en cas d'erreur
                    temp.delete()
                    throw e
                }
            }
            StorageResult.Ok(Unit)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }

    /**
     * Import avec écriture atomique. Si l'import est interrompu, le fichier n'est pas modifié.
     */
    override fun importConfigFrom(uri: Uri): StorageResult<Unit> = configLock.write {
        try {
            val destFile = destFile()
            Log.d(TAG, "Import config depuis URI: $uri vers ${destFile.absolutePath}")
            
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IllegalArgumentException("Impossible d'ouvrir l'URI: $uri")
            // The whole source is read before the temp file exists, so an unreadable URI leaves
            // the destination unchanged.
            val content = input.use { it.bufferedReader().readText() }
            
            // Écriture atomique via fichier temporaire
            val temp = File(destFile.parentFile, destFile.name + ".tmp")
            try {
                temp.writeText(content)
                if (!temp.renameTo(destFile)) {
                    temp.delete()
                    throw IOException("Impossible de renommer le fichier temporaire")
                }
                Log.d(TAG, "Import réussi")
            } catch (e: Exception) {
                temp.delete()
                throw e
            }
            StorageResult.Ok(Unit)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }

    override fun exportConfigTo(uri: Uri): StorageResult<Unit> = configLock.read {
        try {
            val src = destFile()
            Log.d(TAG, "Export config depuis ${src.absolutePath} vers URI: $uri")
            
            val content = if (!src.exists()) {
                ""
            } else if (strategy is RootAccessStrategy && !src.canRead()) {
                // As in readConfig, a null root read falls back to readText.
                strategy.readFileWithRoot(src.absolutePath) ?: src.readText()
            } else {
                src.readText()
            }
            
            val output = context.contentResolver.openOutputStream(uri)
                ?: throw IllegalArgumentException("Impossible d'ouvrir l'URI en écriture: $uri")
            output.use { out ->
                out.bufferedWriter().use { it.write(content) }
            }
            Log.d(TAG, "Export réussi")
            StorageResult.Ok(Unit)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }

    override fun migrateLegacyIfNeeded(): StorageResult<Unit> = configLock.write {
        try {
            val destFile = destFile()
            
            if (destFile.exists()) {
                Log.d(TAG, "Fichier existe déjà, pas de migration nécessaire")
            } else {
                Log.i(TAG, "Début de la migration automatique...")
                
                // If nothing is migrated, an empty file is created. Later reads then find a file
                // and skip migration instead of retrying it on every call.
                if (migrator.performFullMigration(destFile)) {
                    Log.i(TAG, "Migration réussie vers: ${destFile.absolutePath}")
                } else {
                    Log.i(TAG, "Aucune migration effectuée, création d'un fichier vide")
                    destFile.parentFile?.mkdirs()
                    destFile.createNewFile()
                }
            }
            StorageResult.Ok(Unit)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }

    /**
     * This runs without the lock. destFile may create parent directories but never the file.
     */
    override fun configLocationHint(): String = destFile().absolutePath
    
    override fun configExists(): Boolean = configLock.read {
        destFile().exists()
    }
    
    /**
     * Crée le fichier de configuration par défaut s'il n'existe pas.
     * 
     * Note : Cette méthode est thread-safe et utilise le write lock
     * pour garantir qu'aucune autre opération n'interfère.
     */
    override fun createDefaultConfigIfNeeded(defaultContent: String): StorageResult<Unit> = configLock.write {
        try {
            val destFile = destFile()
            
            if (!destFile.exists()) {
                Log.d(TAG, "Création du fichier de config par défaut: ${destFile.absolutePath}")
                
                // D'abord essayer la migration automatique
                val migrationTarget = destFile()
                // migrationTarget is the same path as destFile, which was just seen missing. So
                // the migration always runs here.
                val migrationOk = migrationTarget.exists() || migrator.performFullMigration(migrationTarget)
                
                if (!migrationOk) {
                    // Si la migration n'a pas trouvé de config, créer un fichier par défaut
                    if (!destFile.exists()) {
                        destFile.parentFile?.mkdirs()
                        destFile.writeText(defaultContent)
                        Log.d(TAG, "Fichier créé avec contenu par défaut (${defaultContent.length} caractères)")
                    }
                }
            } else {
                Log.d(TAG, "Le fichier existe déjà, pas de création")
            }
            StorageResult.Ok(Unit)
        } catch (e: Exception) {
            StorageResult.Err("Operation failed: ${e.message}", e)
        }
    }
}
