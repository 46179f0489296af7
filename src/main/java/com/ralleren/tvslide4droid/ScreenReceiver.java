/*
 * Turns the two screen broadcasts into one boolean and hands it to ScreenService by starting that
 * service with the extra; any other action returns without effect.
 */
package com.ralleren.tvslide4droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen on / off broadcasts, passed to ScreenService (extra "screen_state": true when the
 * screen went off).
 */
public class ScreenReceiver extends BroadcastReceiver
{
	private static final String TAG = "ScreenReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean screenOff;
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			screenOff = true;
		else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
			screenOff = false;
		else
			return;
		TVLog.i(TAG, "Screen " + (screenOff ? "off" : "on"));
		Intent service = new Intent(context, ScreenService.class);
		service.putExtra("screen_state", screenOff);
		// startService can throw, for instance when the system refuses a service start from the
		// background, so a failure is only logged.
		try {
			context.startService(service);
		} catch (Exception e) {
			TVLog.e(TAG, "Unable to start ScreenService: " + e.toString());
		}
	}
}
