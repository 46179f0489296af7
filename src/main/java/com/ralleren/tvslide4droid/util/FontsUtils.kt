/*
 * Keeps an in-memory list of font adaptation entries loaded from an XML file that is synced from
 * the server into the prefs directory. updateFontsInfos refreshes the local copy when the server
 * text differs, parses it and rebuilds the list under lock. getFontInfo and allFontInfos read the
 * list under the same lock. Until the first successful update the list is empty, so lookups return
 * null.
 */
package com.ralleren.tvslide4droid.util

import com.ralleren.tvslide4droid.TVLog
import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVSlideActivity
import com.ralleren.tvslide4droid.TVString.FontAdaptationInfo
import com.ralleren.tvslide4droid.TVUtils
import com.ralleren.tvslide4droid.TVXMLReader

object FontsUtils {
    private const val TAG = "FontsUtils"

    private val lock = Any()
    /**
     * Guarded by lock and replaced wholesale by each successful parse.
     */
    private val fontsInfos: MutableList<FontAdaptationInfo> = ArrayList<FontAdaptationInfo>()

    const val FONTS_INFO_FILE: String = "fonts_infos.xml"

    @JvmStatic
    fun updateFontsInfos() {
        val prefsFilePath = TVSlideActivity.prefsFilePath
        TVLog.i(TAG, "Getting fonts infos")
        val remoteFile = TVPrefs.tvServer + FONTS_INFO_FILE
        val localFile = prefsFilePath + FONTS_INFO_FILE
        var localTxt = TVUtils.loadTextFile(localFile)
        val remoteTxt = TVUtils.downloadTextFile(remoteFile, false)
        // A null download keeps the local copy, which is still parsed below.
        if (remoteTxt == null) { // no file on server
            TVLog.i(TAG, "No fonts infos file on server")
        } else if (remoteTxt != localTxt) { // remote file different, download
            TVLog.i(TAG, "Fonts infos files different, downloading")
            TVUtils.downloadFile(localFile, remoteFile, null, true)
            localTxt = remoteTxt
        } else { // same file on server
            TVLog.i(TAG, "Fonts infos file hasn't changed") // remote file hasn't changed
        }
        if (localTxt != null && !localTxt.isEmpty()) {
            var xmlReader: TVXMLReader? = null
            try {
                xmlReader = TVXMLReader(localTxt)
            } catch (ex: Exception) {
                TVLog.e(TAG, "Can't parse font info XML")
            }
            // A parse failure returns before taking the lock, leaving the previous list in place.
            if (xmlReader == null) return
            synchronized(lock) {
                // Clearing and refilling inside one lock means readers see either the old list or
                // the complete new one.
                fontsInfos.clear()
                xmlReader.setRootElement("CONVERSIONS")
                xmlReader.setUnitName("FONT")
                var i = 0
                while (xmlReader.selectUnit(i++)) {
                    val fInfos = FontAdaptationInfo()
                    fInfos.name = xmlReader.getString("NAME")
                    // Units without a NAME are skipped, since lookups match on name.
                    if (fInfos.name == null || fInfos.name!!.isEmpty()) continue
                    fInfos.substitute = xmlReader.getString("SUBSTITUTE")
                    // An empty SUBSTITUTE is normalized to null so callers only need to test for
                    // null.
                    if (fInfos.substitute != null && fInfos.substitute!!.isEmpty()) {
                        fInfos.substitute = null
                    }
                    // Missing SIZE, LINEHEIGHT and XSCALING values default to 1f, that is, no
                    // scaling.
                    fInfos.sizeRatio = TypeConverters.getFloatFromString(xmlReader.getString("SIZE"), 1f)
                    fInfos.lineSizeRatio = TypeConverters.getFloatFromString(xmlReader.getString("LINEHEIGHT"), 1f)
                    fInfos.xScaling = TypeConverters.getFloatFromString(xmlReader.getString("XSCALING"), 1f)
                    fInfos.bold = TypeConverters.getBooleanFromString(xmlReader.getString("BOLD"))
                    fInfos.italic = TypeConverters.getBooleanFromString(xmlReader.getString("ITALIC"))
                    fInfos.underlined = TypeConverters.getBooleanFromString(xmlReader.getString("UNDERLINED"))
                    fontsInfos.add(fInfos)
                }
            }
        }
    }

    @JvmStatic
    fun getFontInfo(name: String): FontAdaptationInfo? {
        synchronized(lock) {
            for (infos in fontsInfos) {
                // Exact, case-sensitive match; if the file repeats a name, the first entry wins.
                if (name == infos.name) return infos
            }
            return null
        }
    }

    @JvmStatic
    val allFontInfos: List<FontAdaptationInfo>
        get() {
            synchronized(lock) {
                // Returns a copy, so callers can iterate without holding the lock while an update
                // rebuilds the list.
                return fontsInfos.toList()
            }
        }
}
