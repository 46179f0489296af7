/*
 * Shows the cloud change dialog, or the server selector instead in dev mode. It reads the current
 * server root and credentials from TVPrefs and decrypts the credentials for display in fields
 * built by labeledField. OK re-encrypts them, writes them to the System section of the INI and
 * quits through QuitManager. The neutral button opens a confirmation dialog that resets the player
 * by stopping tasks, deleting storage directories and rebooting. Both dialogs are shown through
 * DialogRegistry and ignore outside touches.
 */
package com.ralleren.tvslide4droid.util

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ralleren.dialog.DialogRegistry
import com.ralleren.tvslide4droid.R
import com.ralleren.tvslide4droid.TVCrypto
import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVServers
import com.ralleren.tvslide4droid.TVSlideActivity
import com.ralleren.tvslide4droid.TVUtils
import com.ralleren.tvslide4droid.reboot.QuitManager

object CloudUtils {
    private const val TAG = "CloudUtils"

    @JvmStatic
    fun changeCloud() {
        if (TVPrefs.devMode) {
            TVServers.displayServerSelector()
            return
        }

        val mainActivity = TVPrefs.mainActivity
        val ib = AlertDialog.Builder(mainActivity)
            .setTitle("Change Cloud")

        val ll = LinearLayout(mainActivity)
        ll.orientation = LinearLayout.VERTICAL

        // layouts parameters
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(10, 5, 10, 0)

        // The non-null assertion throws if getURLRoot returns null for the stored server.
        val rootURL = TVUtils.getURLRoot(TVPrefs.tvServer)!!

        val editTVServer = labeledField(mainActivity, ll, lp, R.string.server_url, rootURL, InputType.TYPE_CLASS_TEXT)
        val editCompanyName = labeledField(mainActivity, ll, lp, R.string.service_login, TVCrypto.decrypt(TVPrefs.companyName), InputType.TYPE_CLASS_TEXT)
        val editPassword = labeledField(mainActivity, ll, lp, R.string.service_password, TVCrypto.decrypt(TVPrefs.password), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val editHTTPLogin = labeledField(mainActivity, ll, lp, R.string.https_login, TVCrypto.decrypt(TVPrefs.httpLogin), InputType.TYPE_CLASS_TEXT)
        val editHTTPPassword = labeledField(mainActivity, ll, lp, R.string.https_password, TVCrypto.decrypt(TVPrefs.httpPassword), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        ib.setView(ll)

        ib.setPositiveButton("OK") { _, _ ->
            var storageRoot = editTVServer.getText().toString()
            // A missing trailing slash is added so both derived URLs join cleanly: a root typed as
            // R becomes R/TVTSlide/ for ServerRoot and R/nv/TVToolsWebService.asmx for ServiceURL.
            if (!storageRoot.endsWith("/")) {
                storageRoot += "/"
            }
            val tvServerURL = storageRoot + "TVTSlide/"

            val serviceURL = storageRoot + "nv/TVToolsWebService.asmx"
            TVPrefs.setIniNode("System", "ServerRoot", tvServerURL, false)
            TVPrefs.setIniNode("System", "ServiceURL", serviceURL, false)

            // Credentials are stored encrypted, mirroring the decrypt calls that filled the
            // fields.
            val companyName = TVCrypto.encrypt(editCompanyName.getText().toString())
            TVPrefs.setIniNode("System", "CompanyName", companyName, false)

            val password = TVCrypto.encrypt(editPassword.getText().toString())
            TVPrefs.setIniNode("System", "Password", password, false)

            val httpLogin = TVCrypto.encrypt(editHTTPLogin.getText().toString())
            TVPrefs.setIniNode("System", "HttpLogin", httpLogin, false)

            val httpPassword = TVCrypto.encrypt(editHTTPPassword.getText().toString())
            TVPrefs.setIniNode("System", "HttpPassword", httpPassword, true)

            // The application quits right after the writes instead of applying the new values in
            // place.
            QuitManager.quitApplication(true, false, false, false, true)
        }

        // Cancel only closes the dialog; no setting changes.
        ib.setNegativeButton("Cancel") { dialog, which ->

        }

        // A second confirmation dialog guards the reset, because its OK path deletes configuration
        // and reboots.
        ib.setNeutralButton("Reset Player") { dialog, which ->
            val ib = android.app.AlertDialog.Builder(mainActivity)
                .setTitle("Reset Player")
                .setMessage("Are you sure?\n\nThis will erase the current TVTools configuration from this device.\n")
                .setPositiveButton("OK") { dialog, which ->
                    mainActivity.stopAllTasks()

                    TVUtils.stopApplication("com.ralleren.tvlauncher")
                    TVUtils.deleteDirectory(TVUtils.getStorageDirectory() + "/TVLauncher", false)
                    TVUtils.deleteDirectory(TVUtils.getStorageDirectory() + "/TVSlide", false)
                    // The file system sync is requested before the reboot so the deletions reach
                    // storage.
                    TVUtils.rootSyncFileSystem()
                    TVUtils.rootReboot(mainActivity)
                }
                .setNegativeButton("Cancel") { dialog, which ->

                }
            val dialog = ib.create()
            dialog.setCanceledOnTouchOutside(false)
            DialogRegistry.show(mainActivity, dialog)
        }

        val dialog = ib.create()
        dialog.setCanceledOnTouchOutside(false)
        DialogRegistry.show(mainActivity, dialog)
    }

    /**
     * Adds a label and an edit field to ll, both using the shared lp, and returns the field so the
     * OK handler can read its text later; label is a string resource id.
     */
    private fun labeledField(
        mainActivity: TVSlideActivity,
        ll: LinearLayout,
        lp: LinearLayout.LayoutParams,
        label: Int,
        value: String,
        inputType: Int
    ): EditText {
        val ctx = mainActivity
        val tv = TextView(ctx)
        tv.layoutParams = lp
        tv.setText(label)
        val et = EditText(ctx)
        et.layoutParams = lp
        et.setText(value)
        et.inputType = inputType
        ll.addView(tv)
        ll.addView(et)
        return et
    }
}
