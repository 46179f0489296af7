/*
 * Names how a permission ended up granted, or was attempted: already held, device owner, root, or
 * user prompt.
 */
package com.ralleren.permissions

enum class PermissionGrantMethod { ALREADY_GRANTED, DEVICE_OWNER, ROOT, USER_PROMPT }
