/*
 * Tries to grant a permission silently through DevicePolicyManager and reports the outcome with
 * method DEVICE_OWNER. It acts only when the app is device owner and an admin component was
 * supplied. Otherwise it reports failure at once, without touching the policy manager.
 */
package com.ralleren.permissions

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

class DeviceOwnerGrantStrategy(
    private val context: Context,
    private val adminComponent: ComponentName?
) : PermissionStrategy {
    override fun ensure(permission: AppPermission, callback: (PermissionResult) -> Unit) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val pkg = context.packageName
        val canDo = dpm.isDeviceOwnerApp(pkg)
        val admin = adminComponent
        // Both conditions are required because setPermissionGrantState needs the owning admin
        // component; a null admin always yields a false result.
        if (canDo && admin != null) {
            // Any exception from setPermissionGrantState is swallowed, so the grant state read
            // next decides the result.
            try {
                dpm.setPermissionGrantState(
                    admin,
                    pkg,
                    permission.androidPermission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
            } catch (_: Exception) {
            }
            // The result reflects the real grant state rather than trusting that the policy call
            // succeeded.
            val granted = PermissionUtils.isGranted(context, permission.androidPermission)
            callback(PermissionResult(granted, PermissionGrantMethod.DEVICE_OWNER))
        } else {
            callback(PermissionResult(false, PermissionGrantMethod.DEVICE_OWNER))
        }
    }
}
