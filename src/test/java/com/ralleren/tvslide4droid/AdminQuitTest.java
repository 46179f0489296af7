/*
 * Starts a player through PlayerRun with a one-image schedule and extra INI lines, then drives the
 * admin dialogs. backKey sends a back press, and PlayerHost.answerDialog presses a dialog button
 * with the given text. Quitting is checked by ticking until the activity is finishing and by the
 * status extras of broadcasts to the launcher package. Restarts are checked through the next
 * activity Robolectric recorded as started. stop() tears down the PlayerRun when one exists, and
 * otherwise only stops Koin, for the restart-alarm test that starts no player.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.ralleren.tvslide4droid.host.PlayerHost;
import com.ralleren.tvslide4droid.reboot.RestartReceiver;
import com.ralleren.tvslide4droid.util.AdminUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Quit, restart and admin: the back key asks for the admin password; a wrong one changes nothing, the
 * right one quits (the anti-quit does not bring a quit player back). The INI editor behind the password saves the INI and restarts the player (a
 * ProcessPhoenix rebirth on API 34+, RestartReceiver below).
 */
@RunWith(RobolectricTestRunner.class)
public class AdminQuitTest {

	/**
	 * Stays null in the restart-alarm test, which calls the receiver without a player.
	 */
	private PlayerRun run;

	@After
	public void stop() {
		if (run != null) run.stop();
		else DefaultContextExtKt.stopKoin();
	}

	private Application startPlayer(String... iniLines) throws Exception {
		run = new PlayerRun();
		// A single image item, so the player has a schedule to play while the dialogs are driven.
		run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start(iniLines);
		return RuntimeEnvironment.getApplication();
	}

	private void backKey() {
		// Sends both a down and an up event, as a real key press would, then drains the looper so
		// the dialog is shown.
		run.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the status extras of broadcasts sent to the launcher package, in send order.
	 */
	private static List<String> statusesSent(Application app) {
		List<String> sent = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("example.vendor.tvlauncher".equals(i.getPackage()))
				sent.add(i.getStringExtra("status"));
		return sent;
	}

	@Test
	public void backKeyAsksThePasswordAWrongOneChangesNothingTheRightOneQuitsForGood() throws Exception {
		Application app = startPlayer("AdminPass=4321", "EnableAntiQuit=1");

		backKey();
		// The wrong password is answered with the positive button.
		assertTrue(PlayerHost.answerDialog("positive", "1234"));
		// the quit path reports to the launchers at once: nothing was reported, nothing was started
		assertFalse(run.controller.get().isFinishing());
		assertFalse(statusesSent(app).contains("SHOULD_PAUSE_MONITORING"));

		backKey();
		assertTrue(PlayerHost.answerDialog("positive", "4321"));
		// The quit completes over later ticks; up to 50 are allowed before the assertion.
		for (int t = 0; t < 50 && !run.controller.get().isFinishing(); t++)
			run.tick();
		assertTrue(run.controller.get().isFinishing());
		assertTrue(statusesSent(app).contains("SHOULD_PAUSE_MONITORING"));
		// Android destroys the finished player: the anti-quit leaves a quit player gone
		shadowOf(app).clearNextStartedActivities();
		run.controller.pause().stop().destroy();
		run.controller = null;
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutAnAdminPasswordAnEmptyAnswerUnlocksNothing() throws Exception {
		Application app = startPlayer();

		backKey();
		// With no AdminPass in the INI, an empty answer is still refused.
		assertTrue(PlayerHost.answerDialog("positive", ""));
		// the quit path reports to the launchers at once: nothing was reported, nothing was started
		assertFalse(run.controller.get().isFinishing());
		assertFalse(statusesSent(app).contains("SHOULD_PAUSE_MONITORING"));
	}

	@Test
	public void theIniEditorSavesTheIniAndRestartsThePlayer() throws Exception {
		Application app = startPlayer("AdminPass=4321");
		File ini = new File(app.getFilesDir(), "config/TVSlide.ini");

		// The password dialog is opened on the UI thread, and the looper is drained so it shows
		// before it is answered.
		run.controller.get().runOnUiThread(() -> AdminUtils.askAdminPassWord(AdminUtils.ADMIN_ACTION_EDIT_INI));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PlayerHost.answerDialog("positive", "4321"));
		shadowOf(Looper.getMainLooper()).idle();
		// The edited text is the saved file plus a new DeviceName line, with the old
		// DeviceName=Player1 line removed so only one remains.
		String edited = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8) + "DeviceName=Lobby\n";
		assertTrue(PlayerHost.answerDialog("positive", edited.replace("DeviceName=Player1\n", "")));

		// The saved INI is rewritten with spaces around the equals sign.
		assertTrue(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).contains("DeviceName = Lobby"));
		for (int t = 0; t < 50 && !run.controller.get().isFinishing(); t++)
			run.tick();
		assertTrue(run.controller.get().isFinishing());
		shadowOf(app).clearNextStartedActivities();
		// Idling five seconds lets the delayed restart run; the activity it starts is
		// ProcessPhoenix's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent rebirth = shadowOf(app).getNextStartedActivity();
		assertNotNull(rebirth);
		assertEquals("com.jakewharton.processphoenix.PhoenixActivity", rebirth.getComponent().getClassName());
	}

	@Test
	public void changingTheCloudRewritesTheServerSettingsAndRestarts() throws Exception {
		Application app = startPlayer("AdminPass=4321");
		File ini = new File(app.getFilesDir(), "config/TVSlide.ini");

		backKey();
		// The neutral button with the right password leads to the cloud URL dialog answered on the
		// next line.
		assertTrue(PlayerHost.answerDialog("neutral", "4321"));
		assertTrue(PlayerHost.answerDialog("positive", "http://127.0.0.1:9/other"));

		String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
		// The base URL is expanded into ServerRoot ending in /TVTSlide/ and ServiceURL ending in
		// /nv/TVToolsWebService.asmx, with colons written escaped by a backslash.
		assertTrue(text, text.contains("ServerRoot = http\\://127.0.0.1\\:9/other/TVTSlide/"));
		assertTrue(text, text.contains("ServiceURL = http\\://127.0.0.1\\:9/other/nv/TVToolsWebService.asmx"));
		for (int t = 0; t < 50 && !run.controller.get().isFinishing(); t++)
			run.tick();
		assertTrue(run.controller.get().isFinishing());
	}

	@Test
	public void theRestartAlarmStartsTheLauncherActivity() {
		Application app = RuntimeEnvironment.getApplication();
		// Called directly rather than through an alarm; the flags check shows the activity is
		// started as a new task, as a start from a receiver context needs.
		new RestartReceiver().onReceive(app, new Intent(app, RestartReceiver.class));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(TVSlideActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
