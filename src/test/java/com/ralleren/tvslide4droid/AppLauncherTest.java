/*
 * Installs two launchable apps in Robolectric's package manager and serves an apps.xml that lists
 * them by category, along with one name that is not installed. A schedule plays that file, either
 * directly or behind an ANDROIDAPPLAUNCHER command. run.waitFor then reads the drawn elements as
 * text, position and size until two are shown. A touch on a grid cell must start that app's
 * activity.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerRun.command;
import static com.ralleren.tvslide4droid.PlayerRun.item;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * From the start: the app launcher (a TVTANDROIDAPPS file as an item, or the ANDROIDAPPLAUNCHER command)
 * shows the installed apps it names in a grid by category, and choosing one starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

	private PlayerRun run;

	@Before
	public void install() throws Exception {
		run = new PlayerRun();
		// Each app gets a MAIN/LAUNCHER ResolveInfo labelled with its name; for example, Weather
		// gets package example.apps.weather and activity example.apps.weather.Main.
		for (String label : new String[] { "Clock", "Weather" }) {
			ResolveInfo info = new ResolveInfo();
			info.nonLocalizedLabel = label;
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "example.apps." + label.toLowerCase();
			info.activityInfo.name = info.activityInfo.packageName + ".Main";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
		}
		// APP entries are matched to the installed labels; "Not installed" matches none, so Time
		// shows only Clock.
		run.served.put("/TVTSlide/demo/apps.xml", ("<TVTANDROIDAPPS><CATEGORY name=\"Time\"><APP>Clock</APP><APP>Not installed</APP></CATEGORY>"
				+ "<CATEGORY name=\"Outside\"><APP>Weather</APP></CATEGORY></TVTANDROIDAPPS>").getBytes());
	}

	@After
	public void stop() {
		run.stop();
	}

	private void touch(int x, int y) {
		// Both events share the same down time, and the up event comes 50 ms after the down event,
		// a plain tap.
		long now = SystemClock.uptimeMillis();
		run.controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		run.controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void itShowsTheInstalledAppsByCategoryAndStartsTheOneChosen() throws Exception {
		run.schedule("schedules\\schedule.xml", item("apps.xml,,5", 125));
		run.start();
		// one app a category (the one not installed is left out), each below its category's header
		List<String> grid = run.waitFor(20, s -> s.size() == 2);
		// Each cell is 120x120 at x 0: Clock at y 41 and Weather at y 202, each below its header.
		assertEquals(List.of("text:Clock@0,41,120x120", "text:Weather@0,202,120x120"), grid);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// (60, 260) falls inside the Weather cell, which spans x 0 to 120 and y 202 to 322.
		touch(60, 260);
		// the grid takes a tap once the tap timeout has passed
		for (int t = 0; t < 5; t++) run.tick();
		assertEquals("example.apps.weather.Main", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLauncherCommandShowsTheAppsOfItsList() throws Exception {
		run.served.put("/TVTSlide/demo/launcher.xml", "<COMMAND TYPE=\"ANDROIDAPPLAUNCHER\"/>".getBytes());
		// The launcher command is read from launcher.xml, and the grid still shows the apps of
		// apps.xml, as the assertion checks.
		run.schedule("schedules\\schedule.xml", command("TVTCom", "launcher.xml") + command("TVTComP2", "30")
				+ item("apps.xml,,5", 125) + command("TVTComEnd"));
		run.start();
		assertEquals(List.of("text:Clock@0,41,120x120", "text:Weather@0,202,120x120"), run.waitFor(20, s -> s.size() == 2));
	}
}
