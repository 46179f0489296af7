package com.ralleren.permissions

/**
 * Single-method interface, so a strategy can also be written as a lambda.
 */
fun interface PermissionStrategy {
    /**
     * Try to ensure the permission is granted.
     */
    fun ensure(permission: AppPermission, callback: (PermissionResult) -> Unit)
}
