package com.ralleren.tvslide4droid.setup

import com.ralleren.dialog.ConfigDialogBuilder
import com.ralleren.dialog.DialogRegistry
import com.ralleren.registration.RegistrationActivity
import com.ralleren.tvslide4droid.MyDate
import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVSlideActivity
import com.ralleren.tvslide4droid.TVUtils
import com.ralleren.tvslide4droid.reboot.QuitManager
import com.ralleren.tvslide4droid.util.LicenseUtils
import java.text.SimpleDateFormat
import java.util.Locale
import org.slf4j.LoggerFactory
import android.content.Intent

/**
 * Handles device configuration dialogs and license validation.
 * 
 * This class manages:
 * - Manual configuration dialog (enter license, device name, schedule level)
 * - Automatic configuration from the license file (AUTO mode)
 * - Integration with ConfigDialogBuilder
 */
object DeviceConfigurator {

    /**
     * Shows the device configuration dialog or performs automatic configuration.
     * 
     * Two modes of operation:
     * 
     * 1. Automatic (auto=true):
     *    - Reads license from a CONFIGURE broadcast, else from the license file
     *    - If it is not empty, validates the license and returns
     * 
     * 2. Manual (auto=false, or no license found):
     *    - Starts the registration activity when the new API is enabled
     *    - Otherwise shows an interactive dialog for user input
     *    - User enters license number, device name, schedule level
     * 
     * When finishOnCancel=true and user cancels the dialog, the application exits.
     * 
     * Side effects:
     * - Updates TVPrefs with new license, device name, and schedule level
     * - Saves configuration to persistent storage
     * - Triggers license validation process
     * - May restart application with new configuration
     * 
     * @param auto If true, try automatic configuration from the license file
     * @param finishOnCancel If true, exit app if user cancels dialog
     */
    @JvmStatic
    fun configDialog(auto: Boolean, finishOnCancel: Boolean) {

        if (auto) {
            TVPrefs.licenceNumber = AppSetupRepository.getLicense(TVPrefs.mainActivity) ?: LicenseUtils.readLicenseFile()
            if (TVPrefs.licenceNumber.isNotEmpty()) {
                // A name is generated only when none is set (nor sent by a CONFIGURE broadcast):
                // "AUTO" followed by 12 digits, two each from year to second.
                if (TVPrefs.inDeviceName == "") {
                    val date = MyDate()
                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                    val fmt = SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH)
                    TVPrefs.inDeviceName = AppSetupRepository.getName(TVPrefs.mainActivity) ?: ("AUTO" + fmt.format(date))
                }
                LicenseUtils.validateLicense()

                // Returns without any dialog. An empty license file falls through to manual
                // configuration.
                return
            }
        }

        // Use new modern API if enabled
        if (TVPrefs.useNewApi) {
            LoggerFactory.getLogger(TVSlideActivity::class.java).info("Starting modern registration system")
            val intent = Intent(TVPrefs.mainActivity, RegistrationActivity::class.java)
            TVPrefs.mainActivity.startActivity(intent)
            return
        }

        // Fallback to legacy configuration dialog
        val dialog = ConfigDialogBuilder(TVPrefs.mainActivity)
            .setCallback(object : ConfigDialogBuilder.ConfigDialogCallback {
                override fun onValidateLicense(licenseNumber: String, deviceName: String) {
                    TVPrefs.licenceNumber = licenseNumber
                    TVPrefs.inDeviceName = deviceName
                    LicenseUtils.validateLicense()
                }
                
                override fun onSaveConfig(licenseNumber: String, deviceName: String, scheduleLevel: String, useSerialNumber: Boolean) {
                    // The default level comes from a remote probe with a 5000 timeout. The probe
                    // runs even when a level was entered, and a non-blank entered level replaces
                    // its result.
                    var tmpSchedLvl = if (TVUtils.isValidRemotePath("https://demo-server.example/TVTSlide/demo/flag.txt", 5000))
                        "Demo"
                    else
                        "WebAccess"
                    
                    TVPrefs.licenceNumber = licenseNumber
                    TVPrefs.inDeviceName = deviceName
                    
                    if (scheduleLevel.trim().isNotEmpty()) {
                        tmpSchedLvl = scheduleLevel.trim()
                    }
                    
                    TVPrefs.scheduleLevel = tmpSchedLvl
                    TVPrefs.remoteRoot = TVPrefs.tvServer + tmpSchedLvl + "/"
                    
                    // Save to storage
                    TVPrefs.getPrefsStore().edit {
                        // CustomerCode stores the resolved level, never the blank input.
                        putString("System", "CustomerCode", TVPrefs.scheduleLevel)
                        putInt("System", "UseSerialNumber", if (useSerialNumber) 1 else 0)
                        putString("System", "DeviceName", deviceName)
                    }
                    
                    // Restarts with the default 5 s delay and keeps the default-launcher setting.
                    QuitManager.quitApplication(true, false, false, false, true)
                }
                
                override fun onCancel() {
                    if (finishOnCancel) {
                        // Quits without restarting and clears this app's default-launcher
                        // preference.
                        QuitManager.quitApplication(false, false, false, false, false)
                    }
                }
            })
            .build(TVPrefs.licenceNumber, TVPrefs.inDeviceName, TVPrefs.scheduleLevel, false)
        
        // The dialog is prefilled with the current license, device name and schedule level.
        DialogRegistry.show(TVPrefs.mainActivity, dialog)
    }
}
