package com.ralleren.tvslide4droid;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An application that ELAppLauncher lists: its label, icon and the intent that starts it.
 */
public class ApplicationInfo
{
	public CharSequence title = null;
	public Drawable icon = null;
	public Intent intent = null;

	/**
	 * Sets the intent that starts the given launcher activity.
	 */
	public final void setActivity(ComponentName className, int launchFlags)
	{
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
	}
}
