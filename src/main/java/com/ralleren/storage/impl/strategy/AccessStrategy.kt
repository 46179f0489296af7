package com.ralleren.storage.impl.strategy

import android.content.Context
import com.ralleren.storage.api.StoragePaths
import java.io.File

/**
 * Stratégie d'accès aux fichiers de configuration selon le contexte d'exécution.
 * 
 * Chaque stratégie implémente une façon différente d'accéder aux fichiers
 * selon les privilèges disponibles (Root, DeviceOwner, Legacy, Scoped).
 */
interface AccessStrategy {
    
    /** 
     * Fichier de configuration pour cette stratégie.
     * 
     * @param context Context Android
     * @param paths Chemins disponibles pour la recherche
     * @return Fichier de configuration (existant ou à créer)
     */
    fun configFile(context: Context, paths: StoragePaths): File
    
    /** 
     * Stratégie peut-elle accéder aux chemins legacy.
     * 
     * @param paths Chemins disponibles
     * @return true si accès legacy possible
     */
    fun canAccessLegacy(paths: StoragePaths): Boolean
    
    /** 
     * Nom de la stratégie pour les logs et diagnostics.
     */
    fun strategyName(): String
    
    /**
     * Vérifie si la stratégie peut écrire directement sans copie en cache
     */
    fun supportsDirectWrite(): Boolean = true
}
