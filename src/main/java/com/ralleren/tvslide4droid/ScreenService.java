/*
 * Keeps the slideshow activity in front when the screen turns off. On creation the service
 * registers a ScreenReceiver for screen-on and screen-off broadcasts. Each start request whose
 * intent carries a true "screen_state" extra disables the keyguard, wakes the screen with a wake
 * lock, waits one second and relaunches TVSlideActivity. Requests with a false or missing extra
 * are only logged.
 */
package com.ralleren.tvslide4droid;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public class ScreenService extends Service{
    private static final String TAG = "WatchdogService";

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service cannot be bound; it is driven only through start
        // requests handled in onStart.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TVLog.i(TAG, "Service Created.");
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenReceiver(), screenStateFilter);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Intent loadIntent;

        // A null intent carries no extra to read, so it is logged and the request is dropped.
        if (intent == null) {
			TVLog.e(TAG, "Service intent is null");
			return;
        }
        if (intent.getBooleanExtra("screen_state", false)) {
        	// Screen went off: disable the keyguard
			TVLog.i(TAG, "Screen OFF!");
    		KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    		KeyguardLock kgLock = kgMgr.newKeyguardLock("MyKeyguardLock");
    		kgLock.disableKeyguard();
    		// Keep screen from going to sleep until we've restarted the activity
    		PowerManager pwMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
    		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
    		// ON_AFTER_RELEASE keeps it lit for a while after release, so the relaunched activity
    		// appears on a lit screen.
    		@SuppressWarnings ("deprecation")
    		WakeLock wl = pwMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
			wl.acquire();
			try {
				// Gives the screen about one second to come on before the activity is started; an
				// interruption just ends the wait early.
				Thread.sleep(1000);
			} catch (Throwable th) {
				// Do nothing
			}
			TVLog.i(TAG, "Attempting to restart application");
        	// Bring the main activity back to the front
			loadIntent = new Intent("android.intent.action.MAIN");
			loadIntent.setComponent(new ComponentName("com.ralleren.tvslide4droid", "com.ralleren.tvslide4droid.TVSlideActivity"));
			// Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK, because a service
			// has no task of its own.
			loadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(loadIntent);
			wl.release();
    	} else {
    		// Screen went on
			TVLog.i(TAG, "Screen ON!");
		}
    }
}
