/*
 * Builds and shows the password-gated admin dialog on the main activity, either to open the config
 * editor or to quit the app. The title shows the version and build time. Below it sit a grey block
 * of device status (name, license, IP and MAC, server and connection state, storage directories)
 * and a password field. Each button handler compares the typed text with TVPrefs.adminPass and
 * runs its action only on a match, so a wrong entry just closes the dialog. A main-looper handler
 * dismisses the dialog after 30 seconds, and the dismiss listener cancels that timer if the dialog
 * closes first.
 */
package com.ralleren.tvslide4droid.util

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ralleren.dialog.DialogRegistry
import com.ralleren.launcher.MonitoringStatus
import com.ralleren.tvslide4droid.MyDate
import com.ralleren.tvslide4droid.R
import com.ralleren.tvslide4droid.TVLog
import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVUtils
import com.ralleren.tvslide4droid.reboot.QuitManager
import java.text.SimpleDateFormat
import java.util.Locale

object AdminUtils {
    private const val TAG = "AdminUtils"

    /**
     * Action codes passed to askAdminPassWord; they choose the message, the positive button label
     * and the role of the neutral button.
     */
    const val ADMIN_ACTION_EDIT_INI: Int = 0
    const val ADMIN_ACTION_QUIT_APP: Int = 1

    @JvmStatic
    fun askAdminPassWord(adminAction: Int) {
        val mainActivity = TVPrefs.mainActivity
        if (mainActivity == null) {
            TVLog.e(TAG, "Main activity is null; cannot show admin dialog")
            return
        }

        val ib = AlertDialog.Builder(mainActivity)

        // Falls back to a title without a version when the package lookup throws, so the dialog
        // still opens.
        var title = try {
            val pInfo = mainActivity.packageManager.getPackageInfo(mainActivity.packageName, 0)
            "TVSlide4Droid  version " + pInfo.versionName
        } catch (ex: Exception) {
            TVLog.e(TAG, ex.toString())
            "TVSlide4Droid "
        }
        // The fixed millisecond constant is formatted as day/month-hour:minute:second; a
        // formatting failure only leaves the build time out of the title.
        try {
            // build timestamp in milliseconds
            val buildMs = 1768321368333L
            title = title + " build time " + SimpleDateFormat("dd/MM-HH:mm:ss", Locale.ENGLISH).format(MyDate(buildMs))
        } catch (ex: Exception) {
            TVLog.e(TAG, ex.toString())
        }

        ib.setTitle(title)

        // Any other action value leaves the dialog without a message, and the button setup below
        // falls to its else branches.
        when (adminAction) {
            ADMIN_ACTION_EDIT_INI -> ib.setMessage("Admin. Mode Access")
            ADMIN_ACTION_QUIT_APP -> ib.setMessage("Quit Application")
        }

        val ll = LinearLayout(mainActivity)
        ll.orientation = LinearLayout.VERTICAL

        // layouts parameters
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Margins are in pixels, not dp; this one LayoutParams instance is shared by every view in
        // the column.
        lp.setMargins(10, 5, 10, 0)

        // Set up a label for device infos

        var lic = LicenseUtils.readLicenseFile()
        val name = TVPrefs.deviceName
        // An absent or empty license is shown as NONE.
        if (lic == null || lic.isEmpty()) lic = "NONE"
        val ip = TVUtils.getIPAddress(true, false)
        val mac = TVUtils.getActiveMACAddress()
        val server = TVPrefs.serviceURL
        // The closing parenthesis belongs to the status so it pairs with the " (" opened before it
        // in the text below; Connected needs a device ID that is neither empty nor "0" plus a
        // non-empty company ID.
        var online = "Disconnected)"
        if (TVPrefs.webDeviceID.isNotEmpty() && TVPrefs.webDeviceID != "0") {
            val companyID = TVPrefs.webCompanyID
            if (companyID.isNotEmpty()) online = "Connected)"
        }

        val etTxt = ("NAME: " + name + "\nLICENSE: " + lic + "\nIP: " + ip + " - MAC: " + mac +
                "\nSERVER: " + server + " (" + online + "\n\nStorage directories:\n" +
                TVUtils.getExternalStorage(mainActivity))
        var tv = TextView(mainActivity)
        tv.layoutParams = lp
        tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
        tv.text = etTxt
        val txtColor = Color.GRAY
        tv.setTextColor(txtColor)
        ll.addView(tv)

        // set up a label for password
        tv = TextView(mainActivity)
        tv.layoutParams = lp

        tv.setText(R.string.password)
        tv.setTextColor(Color.BLACK)
        val input = EditText(mainActivity)
        input.layoutParams = lp
        input.setText("")
        input.setTextColor(Color.BLACK)

        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        ll.addView(tv)
        ll.addView(input)

        ib.setView(ll)

        // Edit mode labels the positive button for the config editor; quit mode uses a plain Ok.
        val btnName = if (adminAction == ADMIN_ACTION_EDIT_INI) "Edit Config" else "Ok"
        ib.setPositiveButton(btnName) forPos@{ _, _ ->
            val value = input.getText().toString()
            // Plain string comparison; on a mismatch nothing runs and the dialog still closes, as
            // every AlertDialog button does.
            if (value == TVPrefs.adminPass) {
                if (adminAction == ADMIN_ACTION_EDIT_INI) {
                    IniUtils.editIni()
                } else if (adminAction == ADMIN_ACTION_QUIT_APP) {
                    // Monitoring is asked to pause before the quit call, in the same order the
                    // neutral quit button uses.
                    mainActivity.reportStatus(MonitoringStatus.SHOULD_PAUSE_MONITORING)
                    QuitManager.quitApplication(false, false, false, false, false)
                }
            }
        }

        ib.setNegativeButton("Cancel") forNeg@{ _, _ ->
            TVLog.i(TAG, "Negative click")
        }
        // The neutral button swaps roles: in edit mode it quits, in quit mode it opens the cloud
        // change dialog, and both still check the password.
        if (adminAction == ADMIN_ACTION_EDIT_INI) {
            ib.setNeutralButton("Quit Application") { dialog, _ ->
                val value = input.getText().toString()
                if (value == TVPrefs.adminPass) {
                    mainActivity.reportStatus(MonitoringStatus.SHOULD_PAUSE_MONITORING)
                    QuitManager.quitApplication(false, false, false, false, false)
                }
            }
        } else {
            ib.setNeutralButton("Change cloud") { dialog, _ ->
                val value = input.getText().toString()
                if (value == TVPrefs.adminPass) {
                    CloudUtils.changeCloud()
                }
            }
        }

        val aDialog = ib.create()
        // Outside touches do not close it, so it ends only through a button or the 30-second
        // timer.
        aDialog.setCanceledOnTouchOutside(false)

        // auto-dismiss the dialog after a delay
        val handler = Handler(Looper.getMainLooper())
        val runnable = Runnable {
            if (aDialog.isShowing) {
                aDialog.dismiss()
            }
        }
        // Any dismissal, by button or timer, removes the pending runnable so it cannot fire later
        // against a closed dialog.
        aDialog.setOnDismissListener { dialog: DialogInterface? ->
            TVLog.i(TAG, "Dismissing dialog")
            handler.removeCallbacks(runnable)
        }

        // The timer is posted after show; the isShowing check in the runnable covers a dialog that
        // has already closed.
        DialogRegistry.show(mainActivity, aDialog)
        handler.postDelayed(runnable, 30000) // dismissed after 30 seconds
    }
}
