package com.ralleren.storage;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.ralleren.tvtdeviceapi.core.logging.core.Logger;
import com.ralleren.tvtdeviceapi.core.logging.factory.LoggerFactory;

import java.io.File;

/**
 * Adaptateur de stockage
 * 
 * Ce composant agit comme adaptateur pour :
 * 1. Fournir les chemins de configuration via LegacyStorageBridge
 * 2. Maintenir la compatibilité avec le format de chemin legacy
 * 3. Revenir au stockage externe en cas d'erreur
 * 4. Assurer la robustesse et la traçabilité
 *
 */
public final class TVStorageAdapter {
    
    private static final String TAG = "TVStorageAdapter";
    
    /**
     * Retourne le répertoire du fichier de configuration au format legacy
     */
    public static String getPrefsFilePath() {
        Logger logger = LoggerFactory.getLogger(TVStorageAdapter.class);
        
        try {
            String configPath = LegacyStorageBridge.getConfigPath();
            // A null config path makes the File constructor throw, which lands in the catch and
            // falls back to external storage. A path with no parent directory makes getParent
            // return null, and that null is returned as is.
            String directory = new java.io.File(configPath).getParent();
            
            // Assurer le format legacy (avec slash final)
            if (directory != null && !directory.endsWith("/")) {
                // Callers append the file name directly, so "/a/b/TVSlide.ini" must give "/a/b/"
                // and not "/a/b".
                directory += "/";
            }
            
            logger.debug("getPrefsFilePath() -> " + directory);
            return directory;
            
        } catch (Exception e) {
            logger.error("Erreur getPrefsFilePath, fallback legacy", e);
            return TVStorageAdapter.getLegacyPrefsFilePath();
        }
    }
    
    /**
     * Fallback vers le chemin legacy (maintenu)
     */
    private static String getLegacyPrefsFilePath() {
        try {
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Adds the same trailing slash, so that getConfigFile can build the path by plain
            // concatenation.
            return sdcardPath.endsWith("/") ? sdcardPath : sdcardPath + "/";
        } catch (Exception e) {
            return "/sdcard/";
        }
    }
    
    /**
     * Retourne le nom du fichier de configuration
     */
    public static String getPrefsFileName() {
        return "TVSlide.ini";
    }
    
    /**
     * Retourne le chemin du stockage externe
     */
    public static String getExternalStorageDirectoryPath() {
        Logger logger = LoggerFactory.getLogger(TVStorageAdapter.class);
        
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            logger.debug("getExternalStorageDirectoryPath() -> " + path);
            return path;
        } catch (Exception e) {
            logger.error("Erreur getExternalStorageDirectoryPath", e);
            // Unlike the prefs directory paths, this path never ends with a slash, whether or not
            // the fallback is used.
            return "/sdcard"; // Fallback
        }
    }
    
    /**
     * Retourne le répertoire du stockage externe sous forme de File
     */
    public static File getExternalStorageDirectory() {
        return new File(getExternalStorageDirectoryPath());
    }
    
    /**
     * Lit le contenu du fichier de configuration
     */
    public static String readConfigFileContent() {
        Logger logger = LoggerFactory.getLogger(TVStorageAdapter.class);
        
        try {
            return LegacyStorageBridge.readConfig();
        } catch (Exception e) {
            logger.error("Erreur lecture config complète", e);
            // A failed read gives "", so callers see the same result as for an empty file.
            return "";
        }
    }
    
    /**
     * Écrit le contenu du fichier de configuration
     */
    public static boolean writeConfigFileContent(String content) {
        Logger logger = LoggerFactory.getLogger(TVStorageAdapter.class);
        
        try {
            return LegacyStorageBridge.writeConfig(content);
        } catch (Exception e) {
            logger.error("Erreur écriture config complète", e);
            return false;
        }
    }
    
    /**
     * Vérifie si le fichier de configuration existe
     */
    public static boolean configFileExists() {
        try {
            // Any error is reported as "file absent".
            return LegacyStorageBridge.configExists();
        } catch (Exception e) {
            Log.e(TAG, "Erreur vérification existence config", e);
            return false;
        }
    }
    
    /**
     * Obtient le fichier de configuration
     */
    public static File getConfigFile() {
        try {
            return LegacyStorageBridge.getConfigFile();
        } catch (Exception e) {
            Log.e(TAG, "Erreur obtention File config", e);
            // Builds external storage root + "/" + "TVSlide.ini" from the legacy layout.
            return new File(getLegacyPrefsFilePath() + getPrefsFileName());
        }
    }
    
    /**
     * Équivalent de getPrefsFilePath()
     */
    public static String getCompatiblePrefsFileDirectory() {
        return getPrefsFilePath();
    }
    
    /**
     * Vérifie si le stockage externe est accessible
     */
    public static boolean isExternalStorageAvailable() {
        try {
            String state = Environment.getExternalStorageState();
            // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
            return Environment.MEDIA_MOUNTED.equals(state);
        } catch (Exception e) {
            Log.e(TAG, "Erreur vérification stockage externe", e);
            return false;
        }
    }
    
    /**
     * Obtient les statistiques du stockage externe
     */
    public static StatFs getExternalStorageStats() {
        try {
            String storagePath = getExternalStorageDirectoryPath();
            // Throws IllegalArgumentException for an invalid path, so callers must handle the null
            // returned below.
            return new StatFs(storagePath);
        } catch (Exception e) {
            Log.e(TAG, "Erreur statistiques stockage", e);
            return null;
        }
    }
}
