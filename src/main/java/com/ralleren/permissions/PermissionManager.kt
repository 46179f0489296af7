/*
 * Drives a permission through a fixed chain of strategies: device owner, then root, then a user
 * prompt. ensure returns at once if the permission is already held. Otherwise it walks the chain
 * through executeChain, sharing one iterator, and checks again afterwards. The host activity is
 * finished whenever the permission ends up denied or missing. The launcher is registered in the
 * initializer, so the manager must be built while the activity can still register for activity
 * results.
 */
package com.ralleren.permissions

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class PermissionManager(
    private val context: Context,
    private val activity: ComponentActivity,
    private val adminComponent: ComponentName? = null
) {

    /**
     * The handler clears the recorded permission and finishes the activity when the user denies
     * the prompt.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            UserPromptStrategyHolder.currentPermission?.also { UserPromptStrategyHolder.currentPermission = null }
            if (!it) activity.finish()
        }

    /**
     * Order matters: a failing non-prompt strategy hands over to the next one, and the prompt is
     * tried last.
     */
    private val strategies: List<PermissionStrategy> = listOf(
        DeviceOwnerGrantStrategy(context, adminComponent),
        RootGrantStrategy { context },
        UserPromptStrategy(context) { requestPermissionLauncher }
    )

    fun ensureReadPhoneState() = ensure(AppPermission.READ_PHONE_STATE)

    fun ensure(permission: AppPermission) {
        // Returning here means no strategy runs and the activity is never finished for an already
        // granted permission.
        if (PermissionUtils.isGranted(context, permission.androidPermission)) return

        executeChain(permission, strategies.iterator())

        // Final guarantee
        if (!PermissionUtils.isGranted(context, permission.androidPermission)) {
            // Runs as soon as executeChain returns, so the grant state at that moment decides
            // whether the activity is finished.
            activity.finish()
        }
    }

    /**
     * Each recursive call advances the same iterator, so a strategy is never retried; an exhausted
     * iterator simply returns.
     */
    private fun executeChain(permission: AppPermission, iterator: Iterator<PermissionStrategy>) {
        if (!iterator.hasNext()) return
        val strategy = iterator.next()
        if (strategy is UserPromptStrategy) {
            // Remember the permission being prompted for
            UserPromptStrategyHolder.currentPermission = permission
            // A denied prompt finishes the activity, since no strategy follows it.
            strategy.ensure(permission) { result ->
                if (!result.granted) {
                    activity.finish()
                }
            }
        } else {
            strategy.ensure(permission) { result ->
                if (!result.granted) {
                    // Non-prompt strategies call back synchronously, so this recursion happens
                    // inside the previous strategy's ensure call.
                    executeChain(permission, iterator)
                }
            }
        }
    }

    // Small holder to reference the permission currently being requested by user prompt
    private object UserPromptStrategyHolder {
        var currentPermission: AppPermission? = null
    }
}
