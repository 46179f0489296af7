/*
 * IniUtils offers three ways to change or check the preferences store shared through TVPrefs. An
 * editor dialog shows the store's raw text, writes it back unchanged on Save and then quits
 * through QuitManager. A validator loads an .ini file, pings the web service with its decrypted
 * credentials and records the returned company ID on success. A sync step downloads a remote
 * defaults file, writes each value that differs into the store without saving, and then flushes
 * the store once. A last helper finds one entry in raw .ini text and logs only the length of its
 * decrypted value.
 */
package com.ralleren.tvslide4droid.util

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import com.ralleren.dialog.DialogRegistry
import com.ralleren.tvslide4droid.DesignEditText
import com.ralleren.tvslide4droid.TVBaseLayout
import com.ralleren.tvslide4droid.TVCrypto
import com.ralleren.tvslide4droid.TVLog
import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVUtils
import com.ralleren.tvslide4droid.prefs.PrefsStore
import com.ralleren.tvslide4droid.reboot.QuitManager
import java.io.File
import java.util.Scanner
import java.util.regex.Pattern

/**
 * Utilities for reading, validating and editing the TVSlide .ini configuration.
 */
object IniUtils {
    /**
     * Used as the log tag; checkRemoteINI adds "/checkRemoteINI" to it.
     */
    private const val TAG = "IniUtils"

    /**
     * Edit the .ini file
     */
    @JvmStatic
    fun editIni() {
        val prefsStore = TVPrefs.getPrefsStore()
        // If the store has no file on disk, nothing is shown and no dialog is built.
        if (!prefsStore.existsOnDisk()) {
            return
        }
        // Sizes follow the real display. On 1920x1080 the editor is 1440x720 (3/4 by 2/3) and the
        // window is 1728x972 (90 percent).
        val display = TVUtils.getRealDisplaySize()
        val activity = TVPrefs.mainActivity
        val dialogueEdition = AlertDialog.Builder(activity)
            .setTitle("TVTools Slide for Android")
            .setMessage("Edit TVSlide.ini")
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_HORIZONTAL
        val editeur = DesignEditText(activity)
        editeur.layoutParams = TVBaseLayout.LayoutParams(display.x * 3 / 4, display.y * 2 / 3)
        editeur.setTextColor(Color.WHITE)
        editeur.setBackgroundColor(Color.BLACK)
        editeur.textSize = TVUtils.getTextSize(32)
        editeur.typeface = Typeface.create("SANS", Typeface.NORMAL)
        // The editor starts with the whole raw text, so Save writes back every line, including
        // lines the user left alone.
        editeur.setText(prefsStore.readRaw())
        dialogueEdition.setPositiveButton(
            "Save"
        ) { dialog, which ->
            val textData = editeur.text?.toString() ?: ""
            // The .ini holds credentials, so only its size is logged
            TVLog.i(TAG, "Saving edited .ini (" + textData.length + " chars)")
            // The edited text replaces the stored content as it is, and the app is then quit with
            // the flags shown.
            prefsStore.replaceWithRaw(textData)
            QuitManager.quitApplication(
                true, false, false, false, true
            )
        }
        // Cancel only closes the dialog; the store is left as it was.
        dialogueEdition.setNegativeButton("Cancel") { dialog, which -> }
        layout.addView(editeur)
        dialogueEdition.setView(layout)
        val dialog = dialogueEdition.create()
        // A tap outside the dialog does not dismiss it, so only the buttons or Back close it.
        dialog.setCanceledOnTouchOutside(false)
        // The !! throws if mainActivity is null at this point.
        DialogRegistry.show(activity!!, dialog)
        val dialogWindow = dialog.window
        // The window size is set after the dialog is shown.
        dialogWindow?.setLayout(display.x * 90 / 100, display.y * 90 / 100)
    }

    /**
     * Verify that the .ini file is here and decent
     */
    @JvmStatic
    fun validateINI(iniPath: String): String {
        // Returns exactly "ok" on success and a readable message otherwise. The parse-failure
        // message starts with two newlines.
        val fic = File(iniPath)
        if (!fic.exists()) return "Can't find .ini file"
        val prefStore: PrefsStore
        try {
            // Any exception from parsing gives the same generic message.
            prefStore = PrefsStore.fromFile(fic)
        } catch (e: Exception) {
            return "\n\nIncorrect .ini file"
        }

        // On vérifie si le service répond et si la licence est valide avec un "ping1"
        val soap = arrayOfNulls<String>(5)
        // The five slots are positional arguments to callWebService: namespace, service URL,
        // method name, company name and password. Keys missing from the file fall back to the
        // built-in defaults.
        soap[0] = prefStore.getString("System", "ServiceNameSpace", "http://vendor.example/")
        soap[1] = prefStore.getString(
            "System", "ServiceURL",
            "https://service.vendor.example/nv/TVToolsWebService.asmx"
        )
        soap[2] = "Ping1"
        // CompanyName and Password are stored encrypted and are decrypted before they are sent.
        soap[3] = TVCrypto.decrypt(
            prefStore.getString(
                "System", "CompanyName",
                "examplecorp"
            )
        )
        soap[4] = TVCrypto.decrypt(
            prefStore.getString(
                "System", "Password",
                "PASSWORD_PLACEHOLDER"
            )
        )

        // Le nom de l'appareil si l'ini vient d'être envoyé/modifié
        val deviceName = prefStore.getString("System", "DeviceName", "")
        val resultatPing =
            TVPrefs.mainActivity.callWebService(*soap)

        // The checks run in this order: no result, a non-empty error, a result of "0", then a
        // device name mismatch. A DeviceName missing from the file reads as "" and fails unless
        // TVPrefs.deviceName is also "".
        if (resultatPing == null)
            return "Cannot connect to webservice at " + soap[1]
        else if (resultatPing.error != null && resultatPing.error!!.length != 0)
            return "Error pinging webservice at " + soap[1] + ": " + resultatPing.error
        else if ("0" == resultatPing.result)
            return "Error pinging webservice at " + soap[1] + ": bad credentials or license problem"
        else if (deviceName != TVPrefs.deviceName)
            return "You can't change the device name from the .ini editor"
        // This is the only side effect, and it happens only when every check passes.
        TVPrefs.webCompanyID = resultatPing.result
        return "ok"
    }

    /**
     * Read the default ini file defined by the prefs and replace current values in the actual ini file
     */
    @JvmStatic
    fun checkRemoteINI(): Boolean {
        // Set to true once any key is written; it is also the return value.
        var applyChanges = false
        val serverRoot = TVUtils.getServerRoot()
        if (serverRoot != null) {
            // E.g. serverRoot (it ends with "/") + "TVTSlide/.TVSlide-Config/" + root level + "/ini_defaults.tvt".
            val defaultIniUrl = serverRoot + "TVTSlide/.TVSlide-Config/" +
                    TVUtils.getRootLevel(TVPrefs.scheduleLevel) + "/ini_defaults.tvt"
            TVLog.i("$TAG/checkRemoteINI", "Checking remote .INI file: $defaultIniUrl")
            // A null download and an empty file are both logged and lead to false.
            val remoteIniFile = TVUtils.downloadTextFile(defaultIniUrl, false)
            if (remoteIniFile != null) {
                if (remoteIniFile.isEmpty()) {
                    TVLog.w("$TAG/checkRemoteINI", "Remote .INI file is empty")
                } else {
                    // The section name carries over to later lines. Key lines that come before any
                    // "[section]" header are skipped with a warning.
                    var category: String? = null
                    Scanner(remoteIniFile).use { scan ->
                        while (scan.hasNextLine()) {
                            val line = scan.nextLine()
                            if (line.isNotEmpty()) {
                                TVLog.i("$TAG/checkRemoteINI", "- Line: $line")
                                // Lines split only on the exact " = " with its spaces. "Volume =
                                // 80" gives two parts; "Volume=80" gives one part and is a bad
                                // line; "a = b = c" gives three parts and is also a bad line.
                                val valuesInLine =
                                    line.split(Pattern.quote(" = ").toRegex())
                                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                                // "[System]" sets the category to "System". "[A] = x" splits into
                                // two parts, so it is treated as a key named "[A]".
                                if (valuesInLine.size == 1 && valuesInLine[0].startsWith("[") && valuesInLine[0].endsWith("]")) {
                                    category = valuesInLine[0].substring(1, valuesInLine[0].length - 1)
                                    TVLog.i("$TAG/checkRemoteINI", "Setting category to: $category")
                                } else if (valuesInLine.size == 2) {
                                    if (category != null) {
                                        val prefsStore = TVPrefs.getPrefsStore()
                                        // A key that is missing locally reads as null, so it
                                        // always counts as different and is written.
                                        val actualValue = prefsStore.getStringOrNull(category!!, valuesInLine[0])
                                        TVLog.i(
                                            "$TAG/checkRemoteINI",
                                            category.toString() + "/" + valuesInLine[0] + " actual value: " + actualValue
                                                    + " - default schedule level value: " + valuesInLine[1]
                                        )
                                        if (valuesInLine[1] != actualValue) {
                                            TVLog.i(
                                                "$TAG/checkRemoteINI",
                                                "The values are different, changing local .INI to " + category + "/" + valuesInLine[0] + " = " + valuesInLine[1]
                                            )
                                            // With autosave off, writes pile up in memory until
                                            // storeIni runs after the loop.
                                            TVPrefs.setIniNode(
                                                category!!,
                                                valuesInLine[0],
                                                valuesInLine[1],
                                                autosave = false
                                            )
                                            applyChanges = true
                                        }
                                    } else {
                                        TVLog.w("$TAG/checkRemoteINI", "No category defined")
                                    }
                                } else {
                                    TVLog.w("$TAG/checkRemoteINI", "Bad line format: $line")
                                }
                            }
                        }
                    }
                }
            } else {
                TVLog.w("$TAG/checkRemoteINI", "No remote .INI file")
            }
        } else {
            TVLog.w("$TAG/checkRemoteINI", "No server root")
        }

        // The store is flushed once and only if something changed.
        if (applyChanges) {
            TVLog.i("$TAG/checkRemoteINI",
                "Local .INI has changed, flushing to storage and restarting application")
            TVPrefs.storeIni()
        }

        return applyChanges
    }

    /**
     * Decrypt an ini entry.
     */
    @JvmStatic
    fun decryptIniEntry(sIni: String, entryName: String) {
        // Finds the first place entryName appears anywhere in the text, so it can also match
        // inside a longer key. It then finds the next "=", skips spaces and takes the value up to
        // the first control character or the end of the text. For example, "Password = abc\r\n"
        // gives "abc". Nothing is returned; only the length is logged.
        val len = sIni.length
        var pos1 = sIni.indexOf(entryName)
        if (pos1 < 0) return
        var pos2 = sIni.indexOf("=", pos1)
        if (pos2 < 0) return
        pos2++
        while (pos2 < len && sIni[pos2] == ' ') pos2++
        if (pos2 >= len) return
        var pos3 = pos2 + 1
        while (pos3 < len && sIni[pos3] >= ' ') pos3++
        if (pos3 <= pos2) return
        val sToDecrypt = sIni.substring(pos2, pos3)
        // Decrypted entries hold credentials, so only their size is logged
        val decrypted = TVCrypto.decrypt(sToDecrypt)
        // The logged length is 0 when decrypt returns null.
        TVLog.i(TAG, "$entryName => (" + (decrypted?.length ?: 0) + " chars)")
    }
}
