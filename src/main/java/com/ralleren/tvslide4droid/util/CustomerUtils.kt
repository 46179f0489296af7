/*
 * Switches the device to another customer code, but only after the new customer's remote flag file
 * is reachable within the HTTP timeout; otherwise it returns false and changes nothing. On success
 * it halts the service and the download and rewrites the INI and TVPrefs state. It then moves the
 * sync group, deletes the local flag files and restarts the download if this call stopped it.
 */
package com.ralleren.tvslide4droid.util

import com.ralleren.tvslide4droid.TVLog
import com.ralleren.tvslide4droid.TVPrefs
import com.ralleren.tvslide4droid.TVUtils
import com.ralleren.tvslide4droid.WebSocketP2P
import java.io.File

object CustomerUtils {
    private const val TAG = "CustomerUtils"

    @JvmStatic
    fun changeCustomerCode(newCode: String): Boolean {
        TVLog.i(TAG, "Changing customer code: $newCode (from ${TVPrefs.scheduleLevel})")
        // With tvServer S/ and code ABC, the new remote root is S/ABC/.
        val remoteCustomerRoot = TVPrefs.tvServer + newCode + "/"

        if (TVUtils.isValidRemotePath(remoteCustomerRoot + TVPrefs.flagFileName, TVUtils.HTTP_TIMEOUT)) {
            val mainActivity = TVPrefs.mainActivity
            mainActivity.setServiceRunning(false)
            val downloadStopped = mainActivity.stopDownloadTask("changing customer code")

            TVPrefs.setIniNode("Media", "EmergencyDatabase", "", false)
            TVPrefs.setIniNode("System", "CustomerCode", newCode)
            TVPrefs.scheduleLevel = newCode
            WebSocketP2P.changeSynchroGroup()
            TVPrefs.remoteRoot = remoteCustomerRoot

            TVLog.i(TAG, "Forcing reload by deleting flag file because of schedule level change")
            // Removing both the flag file and its .tmp copy forces the next download pass to
            // reload content; a failed delete is only logged.
            val flagFile = File(TVPrefs.localRoot + TVPrefs.flagFileName)
            if (flagFile.delete()) {
                TVLog.i(TAG, "Flag file deleted")
            } else {
                TVLog.w(TAG, "Unable to delete flag file")
            }
            val flagTmpFile = File(TVPrefs.localRoot + TVPrefs.flagFileName + ".tmp")
            if (flagTmpFile.delete()) {
                TVLog.i(TAG, "Temporary flag file deleted")
            } else {
                TVLog.w(TAG, "Unable to delete temporary flag file")
            }
            // The download restarts only if stopDownloadTask reported that it stopped; the service
            // flag set to false above is not restored here.
            if (downloadStopped) mainActivity.startDownloadTask("finished changing customer code")
            return true
        } else {
            return false
        }
    }
}
