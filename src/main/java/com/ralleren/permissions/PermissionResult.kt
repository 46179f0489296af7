/*
 * Pairs whether a permission was granted with the method that produced that outcome.
 */
package com.ralleren.permissions

data class PermissionResult(val granted: Boolean, val method: PermissionGrantMethod)
