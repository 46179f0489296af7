package com.ralleren.tvtdeviceapi.domain.mem

import android.content.Context
import android.content.SharedPreferences
import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import com.ralleren.tvtdeviceapi.core.logging.factory.LoggerFactory
import com.ralleren.tvtdeviceapi.core.logging.formatters.TableFormatter
import com.ralleren.tvtdeviceapi.core.type.Moment
import com.ralleren.tvtdeviceapi.core.type.toMomentOrNull
import kotlin.jvm.JvmStatic

/**
 * Singleton utilitaire pour la gestion centralisée des SharedPreferences de l'application TVTDeviceApi.
 *
 * Cet objet fournit une API simple et typée pour :
 * - Initialiser le stockage SharedPreferences
 * - Lire les valeurs persistées (String, Int, Boolean, etc.)
 * - Écrire des valeurs dans les préférences
 * - Logger l'état courant des préférences
 *
 * Les clés utilisées sont définies dans [PreferenceKeys].
 *
 * @see PreferenceKeys
 * @see android.content.SharedPreferences
 */
object Preferences {

    /** Nom du fichier SharedPreferences utilisé par TVTDeviceApi. */
    private const val PREFS_NAME = "Preferences"

    /** Instance des SharedPreferences initialisée via [init]. */
    private lateinit var prefs: SharedPreferences

    /** Logger interne pour tracer les interactions avec les préférences. */
    private lateinit var logger: Logger

    /**
     * Initialise l'accès aux SharedPreferences.
     *
     * @param context Contexte Android utilisé pour accéder aux SharedPreferences.
     */
    @JvmStatic
    fun init(context: Context) {
        // init must run before any other member, since prefs and logger are lateinit and an
        // earlier access throws UninitializedPropertyAccessException. The logger is set first so
        // the debug line below can be written.
        logger = LoggerFactory.getLogger(Preferences::class.java)
        logger.debug("Initialize SharedPreferences API.")
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Affiche dans les logs la liste complète des préférences enregistrées.
     *
     * Les valeurs sont formatées sous forme de tableau via [TableFormatter].
     * Les jetons d'accès et de rafraîchissement sont masqués.
     */
    @JvmStatic
    fun log() {
        val message = TableFormatter.format(
            listOf("Clé", "Valeur"),
            PreferenceKeys.entries.map {
                // set stores every value as a String, so getString can read any key; absent keys
                // are shown as the text "null".
                val value = prefs.getString(it.key, null)
                it.key to when {
                    value == null -> "null"
                    // Only these two tokens are masked; every other value is logged as stored.
                    it == PreferenceKeys.ACCESS_TOKEN || it == PreferenceKeys.REFRESH_TOKEN -> "***"
                    else -> value
                }
            },
            64
        )
        logger.info("\n$message")
    }

    /**
     * Enregistre une valeur dans les SharedPreferences.
     *
     * Les valeurs sont converties en String via `toString()`.
     * Si la valeur est null, la clé est supprimée.
     *
     * @param key Clé correspondant à un élément de [PreferenceKeys].
     * @param value Valeur à stocker (converti en String via toString()).
     */
    @JvmStatic
    fun set(key: PreferenceKeys, value: Any?) {
        // Null removes the key rather than storing the text "null", so readers fall back to their
        // default.
        val editor = prefs.edit()
        if (value != null) editor.putString(key.key, value.toString())
        else editor.remove(key.key)
        // apply() updates the in-memory map at once and writes to disk asynchronously, so a read
        // right after set already sees the new value.
        editor.apply()
    }

    /**
     * Récupère une valeur String depuis les préférences.
     *
     * @param key Clé à lire.
     * @return Valeur trouvée ou null si absente.
     */
    @JvmStatic
    fun getString(key: PreferenceKeys): String? =
        prefs.getString(key.key, null)

    /**
     * Surcharge pour fournir une valeur par défaut si la clé n'existe pas.
     *
     * @param key Clé à lire.
     * @param default Valeur renvoyée si la clé n’est pas trouvée.
     */
    @JvmStatic
    fun getString(key: PreferenceKeys, default: String): String =
        prefs.getString(key.key, default) ?: default

    /**
     * Typed getters parse the stored string; text that does not parse gives null, e.g. "12a" ->
     * null, and the default overload then returns its default.
     */
    @JvmStatic
    fun getInt(key: PreferenceKeys): Int? = prefs.getString(key.key, null)?.toIntOrNull()

    @JvmStatic
    fun getInt(key: PreferenceKeys, default: Int): Int = getInt(key) ?: default

    /**
     * Strict parsing accepts only "true" and "false"; "TRUE" or "1" give null, so the default
     * overload returns its default.
     */
    @JvmStatic
    fun getBoolean(key: PreferenceKeys): Boolean? = prefs.getString(key.key, null)?.toBooleanStrictOrNull()

    @JvmStatic
    fun getBoolean(key: PreferenceKeys, default: Boolean): Boolean = getBoolean(key) ?: default

    @JvmStatic
    fun getLong(key: PreferenceKeys): Long? = prefs.getString(key.key, null)?.toLongOrNull()

    @JvmStatic
    fun getLong(key: PreferenceKeys, default: Long): Long = getLong(key) ?: default

    @JvmStatic
    fun getDouble(key: PreferenceKeys): Double? = prefs.getString(key.key, null)?.toDoubleOrNull()

    @JvmStatic
    fun getDouble(key: PreferenceKeys, default: Double): Double = getDouble(key) ?: default

    @JvmStatic
    fun getFloat(key: PreferenceKeys): Float? = prefs.getString(key.key, null)?.toFloatOrNull()

    @JvmStatic
    fun getFloat(key: PreferenceKeys, default: Float): Float = getFloat(key) ?: default

    @JvmStatic
    fun getShort(key: PreferenceKeys): Short? = prefs.getString(key.key, null)?.toShortOrNull()

    @JvmStatic
    fun getShort(key: PreferenceKeys, default: Short): Short = getShort(key) ?: default

    /**
     * Out-of-range text gives null, e.g. "200" -> null because Byte holds -128..127.
     */
    @JvmStatic
    fun getByte(key: PreferenceKeys): Byte? = prefs.getString(key.key, null)?.toByteOrNull()

    @JvmStatic
    fun getByte(key: PreferenceKeys, default: Byte): Byte = getByte(key) ?: default

    /**
     * Only the first character is returned, e.g. "42" -> '4'; an empty string gives null.
     */
    @JvmStatic
    fun getChar(key: PreferenceKeys): Char? = prefs.getString(key.key, null)?.firstOrNull()

    @JvmStatic
    fun getChar(key: PreferenceKeys, default: Char): Char = getChar(key) ?: default

    @JvmStatic
    fun getMoment(key: PreferenceKeys): Moment? = prefs.getString(key.key, null)?.toMomentOrNull()

    @JvmStatic
    fun getMoment(key: PreferenceKeys, default: Moment): Moment = getMoment(key) ?: default

}
