/*
 * Compares the app's declared target SDK with a given level using strict greater-than, so a target
 * of 30 checked against 30 returns false.
 */
package com.ralleren.tvslide4droid.util

import com.ralleren.tvslide4droid.TVPrefs

object AndroidUtils {

    @JvmStatic
    fun isTargetSdkVersionSuperiorTo(targetSdkVersion: Int): Boolean {
        val mainActivity = TVPrefs.mainActivity
        val context = mainActivity.applicationContext
        val applicationInfo = context.applicationInfo
        return (applicationInfo.targetSdkVersion > targetSdkVersion)
    }
}
