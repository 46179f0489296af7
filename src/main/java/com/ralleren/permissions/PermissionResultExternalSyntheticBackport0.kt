package com.ralleren.permissions

// The code in this file is a desugaring backport.

class PermissionResultExternalSyntheticBackport0 {
}
