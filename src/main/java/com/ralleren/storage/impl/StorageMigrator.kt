/*
 * Moves a configuration file into a destination path at most once, trying three sources in fixed
 * order. The sources are the readable legacy paths from StoragePaths, then configFileName under
 * publicBootstrapFolder in the public Documents directory, then the app-specific external files
 * directory. performFullMigration is the entry point: it holds migrationLock, returns early if
 * dest or a marker file already exists, and writes the marker after the first source that
 * succeeds. Each source is copied to a ".migrating" sibling and renamed onto dest, with the
 * temporary deleted on failure. The source is then renamed to ".bak" or ".imported", or deleted.
 */
package com.ralleren.storage.impl

import android.content.Context
import android.os.Environment
import android.util.Log
import com.ralleren.storage.api.StoragePaths
import java.io.File
import java.io.IOException
import kotlin.io.copyTo
import kotlin.io.writeText

class StorageMigrator(
    private val context: Context,
    private val paths: StoragePaths
) {
    companion object {
        private const val TAG = "StorageMigrator"
        /**
         * The marker is looked up under filesDir/internalDirName, so it lives in internal storage
         * regardless of where dest points.
         */
        private const val MIGRATION_MARKER = ".migrated"
    }

    /**
     * This monitor guards the whole migration and the marker helpers. JVM monitors are reentrant,
     * so isMigrationDone and markMigrationDone can take it again while performFullMigration
     * already holds it.
     */
    private val migrationLock = Any()

    /**
     * Tente de migrer depuis les chemins "legacy" visibles (File API).
     */
    private fun tryMigrateFromLegacyIfVisible(dest: File): Boolean {
        // The loop stops at the first legacy path that copies successfully. A path whose copy or
        // rename throws is logged by the outer catch, and the next path is tried.
        for (legacyPath in paths.getAllLegacyPaths()) {
            val legacy = File(legacyPath)
            if (legacy.exists() && legacy.canRead()) {
                try {
                    Log.d(TAG, "Migration depuis legacy: $legacyPath vers ${dest.absolutePath}")

                    // Crée le répertoire de destination
                    dest.parentFile?.mkdirs()

                    // Copie atomique
                    val tempDest = File(dest.parentFile, "${dest.name}.migrating")
                    try {
                        // overwrite = true lets a ".migrating" file left behind by an earlier
                        // failed attempt be replaced instead of failing the copy.
                        legacy.copyTo(tempDest, overwrite = true)
                        // renameTo reports failure by returning false rather than throwing. The
                        // IOException routes that failure through the catch below, which rethrows
                        // it to the per-path catch.
                        if (!tempDest.renameTo(dest)) {
                            tempDest.delete()
                            throw IOException("Impossible de renommer le fichier temporaire")
                        }
                    } catch (e: Exception) {
                        tempDest.delete()
                        throw e
                    }

                    // Renomme le fichier legacy en .bak
                    try {
                        val migrationMarker = File(legacy.absolutePath + ".bak")
                        // The boolean from renameTo is not checked. Only a thrown exception is
                        // logged here, and the method still returns true because the copy already
                        // reached dest.
                        legacy.renameTo(migrationMarker)
                        Log.d(TAG, "Fichier legacy renommé en: ${migrationMarker.absolutePath}")
                    } catch (e: Exception) {
                        Log.w(TAG, "Impossible de renommer le fichier legacy: ${e.message}")
                    }

                    return true
                } catch (e: Exception) {
                    // On continue avec le chemin legacy suivant
                    Log.e(TAG, "Erreur lors de la migration depuis legacy", e)
                }
            }
        }
        return false
    }

    /**
     * Tente de migrer depuis le bootstrap public.
     */
    private fun tryMigrateFromPublicBootstrap(dest: File): Boolean {
        // Any exception from the lookup, copy or rename becomes false, which lets
        // performFullMigration go on to the external app-specific source.
        return try {
            val publicDocs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            // This resolves to Documents/publicBootstrapFolder/configFileName on shared storage.
            val publicFile = File(publicDocs, "${paths.publicBootstrapFolder}/${paths.configFileName}")

            if (publicFile.exists() && publicFile.canRead()) {
                Log.d(TAG, "Migration depuis public: ${publicFile.absolutePath} vers ${dest.absolutePath}")

                // Crée le répertoire de destination
                dest.parentFile?.mkdirs()

                val tempDest = File(dest.parentFile, "${dest.name}.migrating")
                try {
                    publicFile.copyTo(tempDest, overwrite = true)
                    if (!tempDest.renameTo(dest)) {
                        tempDest.delete()
                        throw IOException("Impossible de renommer le fichier temporaire")
                    }
                } catch (e: Exception) {
                    tempDest.delete()
                    throw e
                }

                // Marque les fichiers sources comme "importés"
                try {
                    val importedMarker = File(publicFile.absolutePath + ".imported")
                    // As with the legacy source, a false result from renameTo goes unnoticed and
                    // the file stays in place, but success is still returned.
                    publicFile.renameTo(importedMarker)
                    Log.d(TAG, "Fichier public archivé: ${importedMarker.absolutePath}")
                } catch (e: Exception) {
                    Log.w(TAG, "Impossible d'archiver le fichier public: ${e.message}")
                }

                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la migration depuis public", e)
            false
        }
    }

    /**
     * Tente de migrer depuis le répertoire external app-specific.
     */
    private fun tryMigrateFromExternalAppSpecific(dest: File): Boolean {
        return try {
            // getExternalFilesDir returns null when shared storage is unavailable, and that case
            // is treated as "no source found".
            val externalDir = context.getExternalFilesDir(paths.internalDirName)
            if (externalDir != null) {
                val externalFile = File(externalDir, paths.configFileName)
                // File equality compares paths, so this keeps the file from being copied onto
                // itself when dest already is the external file.
                if (externalFile.exists() && externalFile.canRead() && externalFile != dest) {
                    Log.d(TAG, "Migration depuis external app-specific: ${externalFile.absolutePath}")

                    dest.parentFile?.mkdirs()

                    val tempDest = File(dest.parentFile, "${dest.name}.migrating")
                    try {
                        externalFile.copyTo(tempDest, overwrite = true)
                        if (!tempDest.renameTo(dest)) {
                            tempDest.delete()
                            throw IOException("Impossible de renommer le fichier temporaire")
                        }
                    } catch (e: Exception) {
                        tempDest.delete()
                        throw e
                    }

                    // Supprime l'ancien fichier external
                    if (externalFile.absolutePath != dest.absolutePath) {
                        // Unlike the other two sources, this one is deleted rather than renamed,
                        // so no backup of it remains after a successful migration.
                        externalFile.delete()
                    }
                    true
                } else false
            } else false
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la migration depuis external app-specific", e)
            false
        }
    }

    /**
     * Vérifie si la migration a déjà été exécutée.
     */
    private fun isMigrationDone(): Boolean {
        synchronized(migrationLock) {
            val marker = File(context.filesDir, "${paths.internalDirName}/$MIGRATION_MARKER")
            return marker.exists()
        }
    }

    /**
     * Marque la migration comme terminée.
     */
    private fun markMigrationDone() {
        synchronized(migrationLock) {
            try {
                val marker = File(context.filesDir, "${paths.internalDirName}/$MIGRATION_MARKER")
                marker.parentFile?.mkdirs()

                val tempMarker = File(marker.parentFile, "${marker.name}.tmp")
                try {
                    // The timestamp is only informative, because isMigrationDone checks existence
                    // alone.
                    tempMarker.writeText(System.currentTimeMillis().toString())
                    if (!tempMarker.renameTo(marker)) {
                        tempMarker.delete()
                        // Essai alternatif
                        if (marker.exists()) return
                        marker.createNewFile()
                        marker.writeText(System.currentTimeMillis().toString())
                    }
                } catch (e: Exception) {
                    tempMarker.delete()
                    throw e
                }
            } catch (e: Exception) {
                // Marker failures are only logged. A later call still returns early at the
                // dest.exists() check, because dest was already written.
                Log.e(TAG, "Erreur lors du marquage de la migration", e)
            }
        }
    }

    /**
     * Migration complète : legacy → public → external → internal.
     */
    fun performFullMigration(dest: File): Boolean {
        synchronized(migrationLock) {
            // An existing dest is never overwritten, and in that case no marker is written either.
            if (dest.exists()) {
                Log.d(TAG, "Fichier de destination existe déjà: ${dest.absolutePath}")
                return false
            }

            if (isMigrationDone()) {
                Log.d(TAG, "Migration déjà effectuée")
                return false
            }

            return try {
                var migrated = false

                // 1) Legacy visible File access
                if (tryMigrateFromLegacyIfVisible(dest)) {
                    migrated = true
                    Log.i(TAG, "Migration réussie depuis legacy")
                }
                // 2) Public bootstrap
                else if (tryMigrateFromPublicBootstrap(dest)) {
                    migrated = true
                    Log.i(TAG, "Migration réussie depuis public bootstrap")
                }
                // 3) External app-specific
                else if (tryMigrateFromExternalAppSpecific(dest)) {
                    migrated = true
                    Log.i(TAG, "Migration réussie depuis external app-specific")
                }
                else {
                    Log.i(TAG, "Aucune source de migration trouvée")
                }

                // The marker is written only after a successful migration. When no source is
                // found, every later call scans all three sources again.
                if (migrated) {
                    markMigrationDone()
                }

                migrated
            } catch (e: Exception) {
                // The helpers catch their own exceptions, so this catch mainly covers errors from
                // the marker check or from the logging itself.
                Log.e(TAG, "Erreur lors de la migration complète", e)
                false
            }
        }
    }
}
