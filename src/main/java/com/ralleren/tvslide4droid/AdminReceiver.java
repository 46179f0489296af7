package com.ralleren.tvslide4droid;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator component of the player (DeviceOwnerAccessStrategy names it): when the
 * player is the device owner, it grants itself permissions and storage access through it.
 */
public class AdminReceiver extends DeviceAdminReceiver
{
}
