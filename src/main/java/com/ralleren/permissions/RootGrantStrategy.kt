/*
 * Grants a permission by running pm grant for the app's own package through su, then confirms it
 * with PermissionUtils. A confirmed grant is reported with method ROOT. A permission that is
 * already held is reported as ALREADY_GRANTED without running any command.
 */
package com.ralleren.permissions

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.io.readText

class RootGrantStrategy(private val contextProvider: () -> Context) : PermissionStrategy {
    override fun ensure(permission: AppPermission, callback: (PermissionResult) -> Unit) {
        // The Context is read from the provider on every call rather than being held by the
        // strategy.
        val context = contextProvider()
        val isGrantedAlready = PermissionUtils.isGranted(context, permission.androidPermission)
        if (isGrantedAlready) {
            callback(PermissionResult(true, PermissionGrantMethod.ALREADY_GRANTED))
            return
        }
        val cmd = "pm grant ${context.packageName} ${permission.androidPermission}"
        // A zero exit code from su is not enough; the permission must also read as granted
        // afterwards.
        val success = runSu(cmd) && PermissionUtils.isGranted(context, permission.androidPermission)
        callback(PermissionResult(success, PermissionGrantMethod.ROOT))
    }

    private fun runSu(command: String): Boolean {
        // Any exception, for example when su cannot be started, makes runSu return false.
        return try {
            val p = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            try {
                val exit = p.waitFor()
                if (exit != 0) {
                    // On a non-zero exit the error stream is read to its end and the text is
                    // discarded.
                    BufferedReader(InputStreamReader(p.errorStream)).use { it.readText() }
                }
                exit == 0
            } finally {
                // Streams are closed and the process destroyed whatever the outcome; errors while
                // closing are ignored.
                runCatching { p.outputStream.close() }
                runCatching { p.inputStream.close() }
                runCatching { p.errorStream.close() }
                p.destroy()
            }
        } catch (_: Exception) {
            false
        }
    }
}
