/*
 * LicenseUtils keeps a licence number in a file under the storage directory and checks that number
 * with the licence server. The check runs on a background thread. It removes the response prefix,
 * decrypts the response to XML and reads six fields. It then clears the preferences store,
 * rebuilds the System section, saves the licence file and quits through QuitManager. If any step
 * fails, an alert is shown on the UI thread, and its OK button opens the device setup dialog.
 */
package com.ralleren.tvslide4droid.util

import com.ralleren.tvslide4droid.TVLog
import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVRSA
import com.ralleren.tvslide4droid.TVUtils
import com.ralleren.tvslide4droid.TVXMLReader
import com.ralleren.tvslide4droid.reboot.QuitManager
import com.ralleren.tvslide4droid.setup.DeviceConfigurator

/**
 * Utilities for handling a TVSlide licence.
 */
object LicenseUtils {
    /**
     * This path is relative to TVUtils.getStorageDirectory() and is joined to it with "/".
     */
    const val LICENSE_FILE = "tvslide/.license"
    /**
     * validateLicense calls this fixed endpoint, not the service URL stored in the .ini.
     */
    const val LICENSE_SERVER = "https://license.vendor.example/nv/TVToolsWebService.asmx"

    /**
     * Saves the license of this TVSlide in an internal file on the file storage.
     * @param license The licence number.
     */
    @JvmStatic
    fun writeLicenseFile(license: String?) {
        // A null licence is passed straight to writeTextFile.
        TVUtils.writeTextFile(TVUtils.getStorageDirectory() + "/" + LICENSE_FILE, license)
    }

    /** Read a saved licence from internal storage. */
    @JvmStatic
    fun readLicenseFile(): String = TVUtils.loadTextFile(TVUtils.getStorageDirectory() + "/" + LICENSE_FILE) ?: ""

    /** Check if a licence is valid on the licencing server.
     *  Upon validation, the .ini data is replaced by the licence data.  */
    @JvmStatic
    fun validateLicense() {
        // Validation runs in a background thread as it makes a network request
        Thread {
            // Stays null only when every step succeeds; any other value leads to the alert at the
            // end.
            var msgError: String? = null

            // The arguments are passed to callWebService by position. The call runs here, off the
            // UI thread.
            val resultatAppel =
                TVPrefs.mainActivity.callWebService(
                    TVPrefs.serviceNamespace,
                    LICENSE_SERVER,
                    "genericMethod",
                    "34",
                    "0",
                    "0",
                    TVPrefs.licenceNumber,
                    ""
                )
            // Only a non-null, non-empty result takes the success path.
            if (resultatAppel?.result != null && resultatAppel.result?.isNotEmpty() == true) {
                var sResult = resultatAppel.result
                // "TVToolsResp:" is 12 characters long, so substring(12) removes exactly that
                // prefix. For example, "TVToolsResp:XYZ" becomes "XYZ".
                if (sResult!!.startsWith("TVToolsResp:"))
                    sResult = sResult.substring(12)

                var oXML: TVXMLReader? = null
                // Any exception during decryption or parsing leaves oXML null, which leads to the
                // "Incorrect response format" message.
                try {
                    // Decrypt the licence data with TVRSA and parse it as XML
                    val sXML = TVRSA.decrypt(sResult)
                    oXML = TVXMLReader(sXML)
                } catch (pEx: Exception) {
                    TVLog.e("LicenseValidator", "Unable to parse licence XML: $pEx")
                }

                // Get licence data from XML and rebuild the ini
                if (oXML != null) {
                    oXML.selectRoot()

                    val serviceURL = oXML.getString("serverName")
                    val serverCompany = oXML.getString("serverCompany")
                    val serverPassword = oXML.getString("serverPassword")
                    val serviceUser = oXML.getString("serviceUser")
                    val servicePassword = oXML.getString("servicePassword")
                    val scheduleLevel = oXML.getString("scheduleLevel")

                    // All six fields must be present; if even one is missing, nothing is written.
                    if (null != serviceURL && null != serverCompany && null != serverPassword &&
                        null != serviceUser && null != servicePassword && null != scheduleLevel
                    ) {
                        // The regex matches a single backslash, so "A\B" becomes "A/B".
                        val localScheduleLevel = scheduleLevel.replace("\\\\".toRegex(), "/")

                        TVLog.i("LicenseValidator", "Service: " + serviceURL + " - Schedule: " + localScheduleLevel)
                        // Building the server root from server url
                        val serverRoot = TVUtils.getURLBase(serviceURL) + "TVTSlide/"

                        // clear() first, so keys from every other section are gone and only these
                        // ten System keys remain.
                        val oIni = TVPrefs.getPrefsStore()
                        try {
                            // Clear and save INI data
                            oIni.clear()
                            oIni.edit {
                                putString("System", "PrefsVersion", "0.00")
                                putString("System", "ServerRoot", serverRoot)
                                putString("System", "ServiceNameSpace", "http://vendor.example/")
                                putString("System", "ServiceURL", serviceURL)
                                putString("System", "CompanyName", serverCompany)
                                putString("System", "Password", serverPassword)
                                putString("System", "HttpLogin", serviceUser)
                                putString("System", "HttpPassword", servicePassword)
                                putString("System", "DeviceName", TVPrefs.inDeviceName)
                                putString("System", "CustomerCode", localScheduleLevel)
                            }

                            // Write the licence number on disk
                            writeLicenseFile(TVPrefs.licenceNumber)

                            // Any exception from clear, edit, the licence write or the quit
                            // becomes msgError.
                            QuitManager.quitApplication(true, false, false, false, true)
                        } catch (e: Exception) {
                            msgError = "Error while writing .INI: $e"
                            TVLog.e("LicenseValidator", msgError)
                        }
                    } else {
                        msgError = "Invalid licence data, some required fields are empty or non existing"
                        TVLog.e("LicenseValidator", "Invalid license data")
                    }
                } else {
                    msgError = "Incorrect response format, unable to decrypt and parse XML"
                    TVLog.e("LicenseValidator", "Unable to create XML Reader")
                }
            } else {
                // A null result means the server was not reached. A non-null but empty result
                // counts as an invalid licence, with the server error added when there is one.
                msgError = if (resultatAppel == null) {
                    "Unable to join the licence server"
                } else {
                    "Licence number invalid, empty answer from server" +
                            if (resultatAppel.error == null) ""
                            else "\n\nError: ${resultatAppel.error}"
                }
                TVLog.e("LicenseValidator", "Invalid licence number")
            }

            if (msgError != null) {
                // msgError is copied into a val so the lambda captures a fixed, non-null String.
                val alerte = msgError
                // The dialog must be created on the UI thread because this code runs on the
                // background thread.
                TVPrefs.mainActivity.runOnUiThread {
                    TVUtils.alertDialog(
                        "Licence error",
                        alerte,
                        null, null, false,
                        "OK", "", false,
                        object : TVUtils.AlertActions {
                            override fun onOk(text: String) {
                                // Display the setup dialog
                                DeviceConfigurator.configDialog(false, true)
                            }
                            // Cancel does nothing.
                            override fun onCancel(text: String) {}
                        },
                        30
                    )
                }
            }
        }.start()
    }
}
