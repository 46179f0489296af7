/*
 * Robolectric tests that drive the player's screen service through Android broadcasts. The first
 * test starts a real player run. It turns the screen off and checks that the activity is
 * relaunched as a new task, the keyguard lock is disabled, and a wake lock was taken once and
 * released. It then turns the screen on and checks that nothing starts. Each broadcast is
 * delivered by idling the main looper before `PlayerHost.runDeviceWork` drains the background
 * work, so that order matters. The second test builds the service alone and restarts it with a
 * null intent.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.ralleren.tvslide4droid.host.PlayerHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Kiosk: the player keeps itself in front. Its ScreenService (started with the activity) registers the
 * screen receiver; when the screen goes off the service lifts the keyguard, holds a wake lock and
 * relaunches the player. FakeHome is the home activity, and the player reports its state to the
 * launcher packages.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

	private PlayerRun run;

	@After
	public void stop() {
		if (run != null) run.stop();
		else DefaultContextExtKt.stopKoin();
	}

	@Test
	public void screenOffBringsThePlayerBackWithTheKeyguardOffAndTheScreenHeldOn() throws Exception {
		run = new PlayerRun();
		run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		Application app = RuntimeEnvironment.getApplication();
		// Drains pending device work so the service started with the activity shows up in
		// `runningServices`.
		PlayerHost.runDeviceWork(app);
		assertTrue(PlayerHost.runningServices(app).containsKey(ScreenService.class.getName()));
		// Forgets the activity starts of the launch, so the next `getNextStartedActivity` can only
		// be the relaunch.
		shadowOf(app).clearNextStartedActivities();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The receiver runs on the main looper, so it must be idled before the device work it
		// schedules can be drained.
		shadowOf(Looper.getMainLooper()).idle();
		PlayerHost.runDeviceWork(app);

		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertNotNull(relaunch);
		assertEquals(TVSlideActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// Held once yet no longer held: the screen-off handling both acquired and released the
		// lock.
		assertEquals(1, shadowOf(wakeLock).getTimesHeld());
		assertFalse(wakeLock.isHeld());

		// the screen back on: nothing is relaunched
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		PlayerHost.runDeviceWork(app);
		// A null here means screen-on started no activity at all.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// the home activity, and the state sent to both launcher packages
		ResolveInfo home = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
		assertEquals(FakeHome.class.getName(), home.activityInfo.name);
		List<String> sent = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("example.vendor.tvslide.MONITORING_STATUS".equals(i.getAction()))
				sent.add(i.getPackage() + ":" + i.getStringExtra("status"));
		// Both launcher packages get FOREGROUND, in this order; the filter skips every other
		// broadcast.
		assertEquals(List.of("example.vendor.tvlauncher:FOREGROUND", "example.vendor.tvslidelauncher:FOREGROUND"), sent);
	}

	@Test
	public void aRestartOfTheServiceWithoutItsIntentChangesNothing() {
		Application app = RuntimeEnvironment.getApplication();
		// `create()` runs `onCreate` first; `onStart` with a null intent and start id 1 stands for
		// a restart without its intent.
		org.robolectric.Robolectric.buildService(ScreenService.class).create().get().onStart(null, 1);

		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// No wake lock was ever created, so nothing was held.
		assertEquals(null, ShadowPowerManager.getLatestWakeLock());
	}
}
