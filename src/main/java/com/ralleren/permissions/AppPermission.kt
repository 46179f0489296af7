/*
 * Lists the permissions this code can request, each tied to its Android manifest permission
 * string.
 */
package com.ralleren.permissions

import android.Manifest

enum class AppPermission(val androidPermission: String) {
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE)
}
