package com.ralleren.storage

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import com.ralleren.di.DI
import com.ralleren.storage.api.StorageResult
import com.ralleren.storage.api.StorageService
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Cette classe est maintenue pour la compatibilité avec l'ancien code.
 */
object LegacyStorageBridge {

    private const val TAG = "LegacyStorageBridge"
    /**
     * One lock per path string, created on demand and never removed, so the map grows with each
     * distinct path. It only orders callers of this object within this process.
     */
    private val fileLocks = ConcurrentHashMap<String, ReentrantLock>()

    // Obtient un verrou pour un chemin de fichier spécifique
    private fun getLockForPath(path: String): ReentrantLock {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers with the same path
        // share one lock instance.
        return fileLocks.computeIfAbsent(path) { ReentrantLock() }
    }

    // Obtient l'instance du StorageService via DI
    @JvmStatic
    private fun getStorageService(): StorageService {
        // Resolved on every call; a DI failure throws here and is caught by each public caller.
        return DI.inject(StorageService::class.java)
    }

    // Conserver les méthodes existantes pour la compatibilité ascendante

    /**
     * Lit le contenu du fichier de configuration.
     */
    @JvmStatic
    fun readConfig(): String {
        // An Err result and a thrown exception both return an empty string, the same value a
        // successful read of an empty config gives.
        return try {
            when (val result = getStorageService().readConfig()) {
                is StorageResult.Ok -> result.value
                is StorageResult.Err -> {
                    Log.e(TAG, "Erreur lecture config: ${result.reason}", result.cause)
                    ""
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception lecture config", e)
            ""
        }
    }

    /**
     * Écrit le contenu dans le fichier de configuration.
     */
    @JvmStatic
    fun writeConfig(content: String): Boolean {
        // True only for Ok; Err and exceptions are logged and return false.
        return try {
            when (val result = getStorageService().writeConfig(content)) {
                is StorageResult.Ok -> true
                is StorageResult.Err -> {
                    Log.e(TAG, "Erreur écriture config: ${result.reason}", result.cause)
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception écriture config", e)
            false
        }
    }

    /**
     * Obtient le chemin du fichier de configuration.
     */
    @JvmStatic
    fun getConfigPath(): String {
        // The fixed legacy path is used only when the service throws; otherwise its hint is
        // returned as is.
        return try {
            getStorageService().configLocationHint()
        } catch (e: Exception) {
            Log.e(TAG, "Exception obtention chemin", e)
            "/sdcard/TVSlide.ini" // Fallback vers l'ancien chemin
        }
    }

    /**
     * Retourne le fichier de configuration.
     */
    @JvmStatic
    fun getConfigFile(): File {
        // Builds the File from the path without touching the disk; the file may not exist.
        return File(getConfigPath())
    }

    /**
     * Vérifie si le fichier de configuration existe.
     */
    @JvmStatic
    fun configExists(): Boolean {
        return try {
            getStorageService().configExists()
        } catch (e: Exception) {
            Log.e(TAG, "Exception vérification existence", e)
            false
        }
    }

    /**
     * Crée un fichier de configuration par défaut si nécessaire.
     */
    @JvmStatic
    @JvmOverloads
    fun createDefaultConfigIfNeeded(defaultContent: String = ""): Boolean {
        // @JvmOverloads also exposes a no-argument overload to Java, using empty default content.
        // Unlike readConfig, an Err result is not logged; only exceptions are.
        return try {
            when (getStorageService().createDefaultConfigIfNeeded(defaultContent)) {
                is StorageResult.Ok -> true
                is StorageResult.Err -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception création config par défaut", e)
            false
        }
    }

    /**
     * Importe un fichier de configuration depuis une URI.
     */
    @JvmStatic
    fun importConfigFrom(uri: Uri): Boolean {
        // Err maps to false without logging, as in the export and migration methods below.
        return try {
            when (getStorageService().importConfigFrom(uri)) {
                is StorageResult.Ok -> true
                is StorageResult.Err -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception import config", e)
            false
        }
    }

    /**
     * Exporte la configuration vers une URI.
     */
    @JvmStatic
    fun exportConfigTo(uri: Uri): Boolean {
        return try {
            when (getStorageService().exportConfigTo(uri)) {
                is StorageResult.Ok -> true
                is StorageResult.Err -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception export config", e)
            false
        }
    }

    /**
     * Migre l'ancien fichier de configuration si nécessaire.
     */
    @JvmStatic
    fun migrateLegacyIfNeeded(): Boolean {
        return try {
            when (getStorageService().migrateLegacyIfNeeded()) {
                is StorageResult.Ok -> true
                is StorageResult.Err -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception migration", e)
            false
        }
    }

    // Constantes maintenues pour compat
    private const val LEGACY_PATH = "/sdcard/TVSlide.ini"

    // Répertoire des fichiers de l'application
    private const val MEDIA_DIR = "TVSlide"

    /**
     * Obtient l'ancien chemin (pour compatibilité descendante).
     * @deprecated Utiliser getConfigPath() à la place
     */
    @Suppress("unused")
    @Deprecated(
        message = "Utiliser getConfigPath() à la place"
    )
    @JvmStatic
    fun getLegacyPath(): String {
        return LEGACY_PATH
    }

    /**
     * Obtient le répertoire de stockage externe (pour compatibilité descendante).
     * @deprecated Utiliser le StorageService à la place
     */
    @Suppress("unused")
    @Deprecated(
        message = "Utiliser le StorageService à la place"
    )
    @JvmStatic
    fun getExternalStorageDirectory(): File? {
        @Suppress("DEPRECATION")
        return try {
            Environment.getExternalStorageDirectory()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Obtient un chemin de stockage pour un fichier spécifique, compatible avec Android 11+.
     * @param context Contexte Android
     * @param relativePath Chemin relatif
     * @return Chemin absolu vers le fichier
     */
    @JvmStatic
    fun getStoragePath(context: Context?, relativePath: String): String {
        // Without a context the shared external storage root is used, whatever the API level.
        if (context == null) {
            Log.w(TAG, "Context null pour obtention chemin stockage: $relativePath")
            return File(Environment.getExternalStorageDirectory(), relativePath).absolutePath
        }

        // From API 30 paths sit under the app-specific external files dir. If getExternalFilesDir
        // returns null, File(null, relativePath) keeps relativePath alone.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+)
            val baseDir = context.getExternalFilesDir(null)
            File(baseDir, relativePath).absolutePath
        } else {
            // Android 10 et inférieur (API 29-)
            File(Environment.getExternalStorageDirectory(), relativePath).absolutePath
        }
    }

    /**
     * Lit le contenu d'un fichier avec verrouillage.
     * @param context Contexte Android
     * @param relativePath Chemin relatif
     * @return Contenu du fichier ou null si erreur
     */
    @JvmStatic
    fun readFile(context: Context?, relativePath: String): String? {
        // Returns null for a null context, a missing or unreadable file, or any error; these cases
        // are not distinguished.
        return try {
            if (context == null) {
                Log.w(TAG, "Context null pour lecture fichier: $relativePath")
                return null
            }

            val path = getStoragePath(context, relativePath)
            val lock = getLockForPath(path)

            // withLock is inline, so the returns inside exit readFile directly and the lock is
            // released on the way out.
            lock.withLock {
                val file = File(path)
                if (!file.exists() || !file.canRead()) {
                    return null
                }

                return file.readText()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lecture fichier: $relativePath", e)
            null
        }
    }

    /**
     * Écrit du contenu dans un fichier avec verrouillage.
     * @param context Contexte Android
     * @param relativePath Chemin relatif
     * @param content Contenu à écrire
     * @return true si succès, false sinon
     */
    @JvmStatic
    fun writeFile(context: Context?, relativePath: String, content: String): Boolean {
        // Writes to "<name>.tmp" next to the target, then renames it over the target. The temp
        // name is fixed per target, so the per-path lock keeps two in-process writers from sharing
        // it.
        return try {
            if (context == null) {
                Log.w(TAG, "Context null pour écriture fichier: $relativePath")
                return false
            }

            val path = getStoragePath(context, relativePath)
            val lock = getLockForPath(path)

            lock.withLock {
                val file = File(path)

                // Création des répertoires si nécessaire
                file.parentFile?.mkdirs()

                // Écriture dans un fichier temporaire pour éviter la corruption en cas de crash
                val tempFile = File(file.parentFile, "${file.name}.tmp")

                try {
                    tempFile.writeText(content)

                    // Remplacement atomique du fichier existant
                    if (!tempFile.renameTo(file)) {
                        // Deleted here and again in the catch below; deleting a missing file just
                        // returns false.
                        tempFile.delete()
                        throw IOException("Impossible de renommer le fichier temporaire")
                    }

                    return true
                } catch (e: Exception) {
                    // Rethrown so the outer catch logs it and the method returns false.
                    tempFile.delete()
                    throw e
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur écriture fichier: $relativePath", e)
            false
        }
    }

    /**
     * Ajoute une entrée au fichier de log.
     * @param context Contexte Android
     * @param relativePath Chemin relatif
     * @param content Contenu à ajouter
     * @return true si succès, false sinon
     */
    @JvmStatic
    fun appendToLogFile(context: Context?, relativePath: String, content: String): Boolean {
        // No temp file here: appendText creates the file if absent and adds content as is, with no
        // newline.
        return try {
            if (context == null) {
                Log.w(TAG, "Context null pour ajout au fichier log: $relativePath")
                return false
            }

            val path = getStoragePath(context, relativePath)
            val lock = getLockForPath(path)

            lock.withLock {
                val file = File(path).apply {
                    parentFile?.mkdirs()
                }
                file.appendText(content)
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur ajout au fichier log: $relativePath", e)
            false
        }
    }

    /**
     * Supprime un fichier.
     * @param context Contexte Android
     * @param relativePath Chemin relatif
     * @return true si succès, false sinon
     */
    @JvmStatic
    fun deleteFile(context: Context?, relativePath: String): Boolean {
        return try {
            if (context == null) {
                Log.w(TAG, "Context null pour suppression fichier: $relativePath")
                return false
            }

            val path = getStoragePath(context, relativePath)
            val lock = getLockForPath(path)

            lock.withLock {
                val file = File(path)
                // A file that is already absent counts as deleted.
                return if (file.exists()) file.delete() else true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur suppression fichier: $relativePath", e)
            false
        }
    }

    /**
     * Vérifie si un fichier existe.
     * @param context Contexte Android
     * @param relativePath Chemin relatif
     * @return true si le fichier existe, false sinon
     */
    @JvmStatic
    fun fileExists(context: Context?, relativePath: String): Boolean {
        // Not locked, so the answer can change before the caller acts on it.
        return try {
            if (context == null) {
                Log.w(TAG, "Context null pour vérification existence fichier: $relativePath")
                return false
            }

            val path = getStoragePath(context, relativePath)
            return File(path).exists()
        } catch (e: Exception) {
            Log.e(TAG, "Erreur vérification existence fichier: $relativePath", e)
            false
        }
    }

    /**
     * Obtient le chemin vers un fichier de police avec fallback.
     * @param context Contexte Android
     * @param fontRelativePath Chemin relatif de la police
     * @return Chemin absolu vers le fichier de police ou null si non trouvé
     */
    @JvmStatic
    fun getFontPath(context: Context?, fontRelativePath: String): String? {
        // From API 30 the font is copied once into cacheDir/fonts under its relative path,
        // e.g. "a/b/Foo.ttf" becomes fonts/a/b/Foo.ttf. Below API 30 the shared path is returned
        // without checking that it exists.
        return try {
            if (context == null) {
                Log.w(TAG, "Context null pour obtention chemin police: $fontRelativePath")
                return null
            }

            // Sur Android 11+, on utilise le répertoire de l'application
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Utilisation du répertoire cache car les polices sont moins critiques
                val cacheDir = context.cacheDir
                val fontFile = File(cacheDir, "fonts/$fontRelativePath")

                // The "font:" prefix keeps these locks apart from the path-keyed locks of the file
                // methods.
                val lock = getLockForPath("font:${fontFile.absolutePath}")
                lock.withLock {
                    // A cached copy that already exists is reused without comparing it to its
                    // source.
                    if (!fontFile.exists()) {
                        fontFile.parentFile?.mkdirs()

                        // Copie depuis le stockage partagé si nécessaire
                        val sourcePath = getStoragePath(context, fontRelativePath)
                        val sourceFile = File(sourcePath)

                        // Source order: the app-specific path from getStoragePath first, then the
                        // same relative path under shared external storage.
                        if (!sourceFile.exists()) {
                            val sharedFile = File(Environment.getExternalStorageDirectory(), fontRelativePath)
                            if (sharedFile.exists()) {
                                // Same temp-then-rename pattern as writeFile, so a failed copy
                                // does not leave a partial file under the cached name.
                                val tempFile = File(fontFile.parentFile, "${fontFile.name}.tmp")
                                try {
                                    sharedFile.copyTo(tempFile, overwrite = true)
                                    if (!tempFile.renameTo(fontFile)) {
                                        tempFile.delete()
                                        throw IOException("Impossible de renommer le fichier temporaire")
                                    }
                                } catch (e: Exception) {
                                    tempFile.delete()
                                    throw e
                                }
                            } else {
                                // Neither source exists: returns null from getFontPath and leaves
                                // no cached file.
                                return null
                            }
                        } else {
                            val tempFile = File(fontFile.parentFile, "${fontFile.name}.tmp")
                            try {
                                sourceFile.copyTo(tempFile, overwrite = true)
                                if (!tempFile.renameTo(fontFile)) {
                                    tempFile.delete()
                                    throw IOException("Impossible de renommer le fichier temporaire")
                                }
                            } catch (e: Exception) {
                                tempFile.delete()
                                throw e
                            }
                        }
                    }
                    fontFile.absolutePath
                }
            } else {
                // Android 10 et inférieur
                File(Environment.getExternalStorageDirectory(), fontRelativePath).absolutePath
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur obtention chemin police: $fontRelativePath", e)
            null
        }
    }

    /**
     * Obtient la taille d'un fichier.
     * @param context Contexte Android
     * @param relativePath Chemin relatif
     * @return Taille en octets ou -1 si erreur
     */
    @JvmStatic
    fun getFileSize(context: Context?, relativePath: String): Long {
        // -1 covers a null context, a missing file and errors; 0 is a real size for an empty file.
        return try {
            if (context == null) {
                Log.w(TAG, "Context null pour obtention taille fichier: $relativePath")
                return -1
            }

            val path = getStoragePath(context, relativePath)
            val file = File(path)

            if (file.exists()) file.length() else -1
        } catch (e: Exception) {
            Log.e(TAG, "Erreur obtention taille fichier: $relativePath", e)
            -1
        }
    }

    /**
     * Obtient le chemin pour stocker un APK.
     * @param context Contexte Android
     * @param apkFileName Nom du fichier APK
     * @return Chemin absolu pour stocker l'APK
     */
    @JvmStatic
    fun getApkPath(context: Context?, apkFileName: String): String {
        // Without a context a fixed path is returned; nothing is created there.
        if (context == null) {
            Log.w(TAG, "Context null pour obtention chemin APK: $apkFileName")
            return "/data/local/tmp/$apkFileName"
        }

        // Below API 30 the file goes in the MEDIA_DIR folder of shared storage, which is not
        // created here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Sur Android 11+, on utilise le sous-répertoire "apks" des fichiers externes de l'application
            val apkDir = context.getExternalFilesDir("apks")
            // getExternalFilesDir can return null; then mkdirs is skipped and the path is
            // apkFileName alone.
            apkDir?.mkdirs()
            File(apkDir, apkFileName).absolutePath
        } else {
            // Android 10 et inférieur
            getStoragePath(context, "$MEDIA_DIR/$apkFileName")
        }
    }

    /**
     * Obtient le chemin pour stocker un APK temporaire pour installation.
     * @param context Contexte Android
     * @param tempName Nom du fichier temporaire
     * @return Chemin absolu pour stocker l'APK temporaire
     */
    @JvmStatic
    fun getTempApkPath(context: Context?, tempName: String): String {
        if (context == null) {
            Log.w(TAG, "Context null pour obtention chemin APK temporaire: $tempName")
            return "/data/local/tmp/$tempName"
        }

        // From API 30 the base is externalCacheDir, or cacheDir when that is null, the same base
        // cleanupTempApks scans.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Sur Android 11+, on utilise le répertoire cache
            val cacheDir = context.externalCacheDir ?: context.cacheDir
            File(cacheDir, tempName).absolutePath
        } else {
            // Android 10 et inférieur
            getStoragePath(context, "$MEDIA_DIR/$tempName")
        }
    }

    /**
     * Nettoie les fichiers d'installation d'APK temporaires.
     * @param context Contexte Android
     * @return true si succès, false sinon
     */
    @JvmStatic
    fun cleanupTempApks(context: Context?): Boolean {
        // Only API 30 and later delete anything; below that it returns true with nothing removed.
        // Only names ending in ".apk" are removed, e.g. "update.apk" but not "update.apk.tmp".
        return try {
            if (context == null) {
                Log.w(TAG, "Context null pour nettoyage APK temporaires")
                return false
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val cacheDir = context.externalCacheDir ?: context.cacheDir
                // listFiles may return null, making this a no-op; failed deletes are ignored and
                // true is still returned.
                cacheDir.listFiles { file ->
                    file.name.endsWith(".apk")
                }?.forEach { it.delete() }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erreur nettoyage APK temporaires", e)
            false
        }
    }
}
