package com.ralleren.tvslide4droid.util

import com.ralleren.tvslide4droid.TVLog
import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVUtils

/**
 * Utilities for handling media (url, content, etc.)
 */
object MediaUtils {
    private const val TAG = "MediaUtils"

    /** Get the URL of the medias directory.
     * @param isPublished Whether to retrieve the published medias (.Publish). */
    @JvmStatic
    @Synchronized
    fun getMediasUrl(isPublished: Boolean): String {
        // Stays empty when the base URL cannot be derived, so callers receive "" rather than null.
        var sDataUrl = ""

        if (isPublished) {
            // No separator is added, so any slash before ".Publish/" must come from tvServer.
            sDataUrl = TVPrefs.tvServer + ".Publish/"
        } else {
            var sBaseUrl: String? = null
            try {
                sBaseUrl = TVUtils.getURLBase(TVPrefs.tvServer)
            } catch (e: Exception) {
                TVLog.w(TAG, "Unable to get base of url " + TVPrefs.tvServer)
            }

            if (sBaseUrl != null) {
                sDataUrl = sBaseUrl + "medias/"
            }
        }

        return sDataUrl
    }
}
