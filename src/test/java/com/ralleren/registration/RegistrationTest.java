/*
 * Drives RegistrationActivity end to end under Robolectric. Each test boots TVSlideActivity
 * through PlayerStart with an INI that turns on the new API, builds the RegistrationActivity from
 * the intent the player started, and then clicks and types into its views. Each click drains the
 * main looper. Work that ends on other threads is awaited with PlayerStart.idleUntil on a button
 * becoming visible. ServerStandIn answers from files in a temporary folder, and its received()
 * list lets each test check the path, query and body of every request that reached it.
 */
package com.ralleren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralleren.tvslide4droid.R;
import com.ralleren.tvslide4droid.TVSlideActivity;
import com.ralleren.tvslide4droid.TVUtils;
import com.ralleren.tvslide4droid.host.PlayerStart;
import com.ralleren.tvslide4droid.host.ServerStandIn;
import com.ralleren.tvslide4droid.prefs.PrefsStore;
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys;
import com.ralleren.tvtdeviceapi.domain.mem.Preferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The new registration: an unconfigured player using the new API opens RegistrationActivity; a private
 * server registers it (code asked, validation polled) and its configuration is stored; the licence server
 * refuses the cloud path; empty fields keep the form with their errors.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * Per-test scratch directory whose files become the server's answers; JUnit deletes it after
	 * each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only created by the tests that need HTTP answers; the form test leaves it null, which is why
	 * stop() checks it before closing.
	 */
	private ServerStandIn server;
	/**
	 * Controller of the player activity whose start hands over to registration; stop() winds it
	 * down through pause, stop and destroy.
	 */
	private ActivityController<TVSlideActivity> launcher;
	/**
	 * Replaced after a configuration change, because Robolectric then creates a new activity
	 * instance.
	 */
	private RegistrationActivity registration;
	/**
	 * Kept so the form test can drive configurationChange on the same controller that built the
	 * activity.
	 */
	private ActivityController<RegistrationActivity> form;

	@After
	public void stop() throws Exception {
		if (launcher != null) launcher.pause().stop().destroy();
		if (server != null) server.close();
		// Koin's global context outlives the test; stopping it lets the next test's application
		// start its own.
		DefaultContextExtKt.stopKoin();
	}

	@Test
	public void aPrivateServerRegistersTheDeviceAndItsConfigurationIsStored() throws Exception {
		// The answer files are named after the two paths the registration calls, as the received()
		// checks at the end show.
		File content = folder.newFolder("server");
		// The registration code K7Q-42X must come back in the validation query, which the last
		// assertion checks.
		write(content, "requestCode.json", "{\"registrationCode\": \"K7Q-42X\", \"expiresInMinutes\": 15, \"message\": \"\"}");
		// The answer is validated: true, so one check ends the polling and exactly two requests
		// are expected; its ids, names and tokens feed the Preferences and INI assertions.
		write(content, "checkValidation.json", "{\"validated\": true, \"companyId\": 12, \"deviceId\": \"D-3401\", \"deviceName\": \"Hall screen\","
				+ " \"scheduleLevelId\": 7, \"scheduleLevelName\": \"demo\", \"accessToken\": \"at-1\", \"refreshToken\": \"rt-1\","
				+ " \"expiresIn\": 3600, \"message\": \"validated\"}");
		server = new ServerStandIn(content);
		// UsePrivateServer=1 with the server's URL takes the private path, so requests go straight
		// to /requestCode.
		startUnconfigured("UsePrivateServer=1\nPrivateServerUrl=" + server.url + "\n");

		// with a private server the licence field is hidden: the user shows it to fill it in, then hides it again
		click(R.id.chk_use_private_server);
		type(R.id.edt_license_number, "42");
		click(R.id.chk_use_private_server);
		click(R.id.btn_save);
		// The complete button becomes visible only once the validation answer is in; idleUntil
		// gives up after 10000 ms and the assertion then fails.
		assertTrue(PlayerStart.idleUntil(() -> registration.findViewById(R.id.btn_complete).getVisibility() == View.VISIBLE, 10000));
		assertEquals("The device is registered.", text(R.id.tv_status_in_scroll));
		// Completing finishes the activity, and the asserts below show it has written both the
		// Preferences and the INI.
		click(R.id.btn_complete);

		assertTrue(registration.isFinishing());
		assertEquals(true, Preferences.getBoolean(PreferenceKeys.IS_NEW_API_CONFIGURED));
		assertEquals(server.url, Preferences.getString(PreferenceKeys.SERVER_URL));
		assertEquals("at-1", Preferences.getString(PreferenceKeys.ACCESS_TOKEN));
		assertEquals("rt-1", Preferences.getString(PreferenceKeys.REFRESH_TOKEN));
		assertEquals("D-3401", Preferences.getString(PreferenceKeys.DEVICE_ID));
		assertEquals(Integer.valueOf(12), Preferences.getInt(PreferenceKeys.COMPANY_ID));
		assertEquals(Integer.valueOf(7), Preferences.getInt(PreferenceKeys.SCHEDULE_LEVEL_ID));
		// The same private URL is written as both ServerRoot and ServiceURL, and the schedule
		// level name demo is written as CustomerCode.
		PrefsStore ini = PrefsStore.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "config/TVSlide.ini"));
		assertEquals(server.url, ini.getString("System", "ServerRoot", ""));
		assertEquals(server.url, ini.getString("System", "ServiceURL", ""));
		assertEquals("demo", ini.getString("System", "CustomerCode", ""));
		assertEquals("Hall screen", ini.getString("System", "DeviceName", ""));

		List<String> received = server.received();
		assertEquals(received.toString(), 2, received.size());
		// The requestCode body is JSON held as a string inside the recorded JSON, hence the
		// escaped quotes; it carries the INI's DeviceName Player1, deviceType 2 and the machine
		// code.
		assertTrue(received.get(0), received.get(0).contains("\"path\": \"/requestCode\"") && received.get(0).contains("\\\"deviceName\\\": \\\"Player1\\\"")
				&& received.get(0).contains("\\\"machineCode\\\": \\\"0f1e2d3c4b5a6978\\\"") && received.get(0).contains("\\\"deviceType\\\": 2"));
		assertTrue(received.get(1), received.get(1).contains("\"path\": \"/checkValidation\"")
				&& received.get(1).contains("\"query\": {\"machineCode\": \"0f1e2d3c4b5a6978\", \"registrationCode\": \"K7Q-42X\"}"));
	}

	@Test
	public void theLicenceServerRefusesTheCloudPathWithTheFlowsError() throws Exception {
		// An empty answer folder: the only request expected is the licence lookup, which the
		// server refuses.
		server = new ServerStandIn(folder.newFolder("server"));
		startUnconfigured("");
		// the licence server is a setting of the device API: here, the stand-in, which refuses every licence
		Preferences.set(PreferenceKeys.LICENCE_SERVER_URL, server.url + "/TVToolsDeviceApi");

		type(R.id.edt_license_number, "42");
		click(R.id.btn_save);
		// On failure the back button shows instead of the complete button.
		assertTrue(PlayerStart.idleUntil(() -> registration.findViewById(R.id.btn_back).getVisibility() == View.VISIBLE, 10000));

		assertEquals("Registration failed: licence refused: this stand-in server validates no licence", text(R.id.tv_status_in_scroll));
		assertEquals(View.GONE, registration.findViewById(R.id.btn_complete).getVisibility());
		assertEquals(false, Preferences.getBoolean(PreferenceKeys.IS_NEW_API_CONFIGURED));
		assertNull(Preferences.getString(PreferenceKeys.LICENCE));
		List<String> received = server.received();
		// Only the endpoint lookup was made, so the refusal stops the flow before any code is
		// requested.
		assertEquals(received.toString(), 1, received.size());
		assertTrue(received.get(0), received.get(0).contains("\"path\": \"/TVToolsDeviceApi/getEndpointSpecial\"")
				&& received.get(0).contains("\"query\": {\"licenseNumber\": \"42\"}") && received.get(0).contains("\"answer\": \"refused\""));
	}

	@Test
	public void emptyLicenceDeviceNameAndServerUrlKeepTheFormWithTheirErrors() throws Exception {
		// UsePrivateServer=1 without PrivateServerUrl leaves the URL field empty, which adds a
		// third error to the two fields cleared below.
		startUnconfigured("UsePrivateServer=1\n");
		type(R.id.edt_license_number, "");
		type(R.id.edt_device_name, "");
		click(R.id.btn_save);
		// Drains what the save click posted before the field errors are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals("A licence number is required", String.valueOf(((EditText) registration.findViewById(R.id.edt_license_number)).getError()));
		assertEquals("A device name is required", String.valueOf(((EditText) registration.findViewById(R.id.edt_device_name)).getError()));
		assertEquals("A server URL is required", String.valueOf(((EditText) registration.findViewById(R.id.edt_server_url)).getError()));
		assertEquals("Configuration", text(R.id.title));
		assertFalse(registration.isFinishing());

		// a rotation makes the form again, and the player does not quit
		Configuration turned = new Configuration(registration.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_PORTRAIT;
		// Cleared first, so only a quit caused by the recreation could set it.
		TVUtils.isQuitting = false;
		// configurationChange rebuilds the activity, and later lookups must use the new instance's
		// views.
		registration = form.configurationChange(turned).get();
		// The wait is expected to run out after 3000 ms with isQuitting still false.
		assertFalse(PlayerStart.idleUntil(() -> TVUtils.isQuitting, 3000));
		assertTrue(registration.findViewById(R.id.btn_save) != null);
	}

	/** An unconfigured player using the new API: its start opens the registration, shown here as Android would. */
	private void startUnconfigured(String settings) throws Exception {
		// The device name Player1 set here is the one the requestCode body must carry; the
		// caller's settings are appended under [System].
		launcher = PlayerStart.launch("[System]\nUseNewApi=1\nDeviceName=Player1\n" + settings);
		// The player starts an intent rather than showing the form itself; Robolectric records it,
		// and setup() takes the built activity through create, start and resume.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), started.getComponent().getClassName());
		form = Robolectric.buildActivity(RegistrationActivity.class, started).setup();
		registration = form.get();
	}

	private void click(int id) {
		registration.findViewById(id).performClick();
		// Idling the main looper runs the work the click posted, so the next assertion sees its
		// result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) registration.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) registration.findViewById(id)).getText().toString();
	}

	/**
	 * Writes an answer file as UTF-8 into the server's folder.
	 */
	private static void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
