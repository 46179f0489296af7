/*
 * Asks the user for a permission through an ActivityResultLauncher and turns the answer into a
 * USER_PROMPT result. ensure stores the caller's callback in PermissionCallbacks under the
 * permission, records the permission in UserPromptHolder, then launches the request.
 * createLauncher registers a launcher whose handler reads that holder, dispatches the answer to
 * the stored callback and clears the holder. Both holders are process-wide singletons, so only one
 * callback per permission and one current prompt are tracked at a time.
 */
package com.ralleren.permissions

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class UserPromptStrategy(
    private val context: Context,
    private val launcherProvider: () -> ActivityResultLauncher<String>
) : PermissionStrategy {

    override fun ensure(permission: AppPermission, callback: (PermissionResult) -> Unit) {
        if (PermissionUtils.isGranted(context, permission.androidPermission)) {
            callback(PermissionResult(true, PermissionGrantMethod.ALREADY_GRANTED))
            return
        }

        // The launcher is fetched when the prompt is launched, not when the strategy is
        // constructed.
        val launcher = launcherProvider()
        PermissionCallbacks.register(permission) { granted ->
            callback(PermissionResult(granted, PermissionGrantMethod.USER_PROMPT))
        }
        UserPromptHolder.current = permission
        launcher.launch(permission.androidPermission)
    }

    // Pending callbacks keyed by permission.
    private object PermissionCallbacks {
        private val map = mutableMapOf<AppPermission, (Boolean) -> Unit>()
        fun register(permission: AppPermission, cb: (Boolean) -> Unit) {
            // Registering again for the same permission replaces the earlier pending callback.
            map[permission] = cb
        }

        fun dispatch(permission: AppPermission, granted: Boolean) {
            // remove ensures each callback runs at most once; a dispatch with nothing registered
            // does nothing.
            map.remove(permission)?.invoke(granted)
        }
    }

    companion object {
        /**
         * Registers a permission launcher on [activity] and returns its provider
         * together with the result dispatcher.
         */
        fun createLauncher(activity: ComponentActivity): Pair<() -> ActivityResultLauncher<String>, (AppPermission, Boolean) -> Unit> {
            // lateinit lets provider capture launcher before registerForActivityResult assigns it
            // below.
            lateinit var launcher: ActivityResultLauncher<String>
            val provider: () -> ActivityResultLauncher<String> = { launcher }
            val onResult: (AppPermission, Boolean) -> Unit = { perm, granted ->
                PermissionCallbacks.dispatch(perm, granted)
            }
            launcher = activity.registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                val p = UserPromptHolder.current
                // A result that arrives with no recorded permission is dropped.
                if (p != null) {
                    onResult(p, granted)
                    UserPromptHolder.current = null
                }
            }
            // Returns the launcher provider for the constructor together with the dispatcher that
            // feeds PermissionCallbacks.
            return provider to onResult
        }

        // Holder for the permission currently being prompted for.
        private object UserPromptHolder { var current: AppPermission? = null }
    }
}
