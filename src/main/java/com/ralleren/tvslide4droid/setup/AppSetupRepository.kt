/*
 * Stores a name and a license string in a private shared-preferences file and reads them back.
 * Every write goes through commit(), so it finishes before the call returns. The getters return
 * null until a value has been stored.
 */
package com.ralleren.tvslide4droid.setup

import android.content.Context
import android.content.SharedPreferences

object AppSetupRepository {
    private const val FILE = "app_setup"
    private const val KEY_NAME = "name"
    private const val KEY_LICENSE = "license"
    /**
     * The preferences are looked up on each call rather than cached, so any Context works and
     * nothing is held between calls.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    @JvmStatic
    fun save(context: Context, name: String, license: String) {
        // Both keys go into one edit, so they are committed together rather than one at a time.
        prefs(context).edit().putString(KEY_NAME, name).putString(KEY_LICENSE, license).commit()
    }

    @JvmStatic
    fun setName(context: Context, name: String) {
        prefs(context).edit().putString(KEY_NAME, name).commit()
    }

    @JvmStatic
    fun setLicense(context: Context, license: String) {
        prefs(context).edit().putString(KEY_LICENSE, license).commit()
    }

    @JvmStatic
    fun getName(context: Context): String? = prefs(context).getString(KEY_NAME, null)

    @JvmStatic
    fun getLicense(context: Context): String? = prefs(context).getString(KEY_LICENSE, null)
}
