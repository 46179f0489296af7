package com.ralleren.tvslide4droid.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ralleren.tvslide4droid.TVSlideActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The player's start for tests, as Android starts it (the application, then its launcher activity). */
public final class PlayerStart {

	private PlayerStart() {
	}

	/** The application, created as Android creates it, on a landscape full-HD screen with its ANDROID_ID. */
	public static Application app() {
		RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
		Application app = RuntimeEnvironment.getApplication();
		// every device has its ANDROID_ID (Robolectric's has none)
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
		return app;
	}

	/** A file of the player's config folder (filesDir/config/, where TVSlide.ini, servers.xml … stand). */
	public static File config(String name) {
		File f = new File(app().getFilesDir(), "config/" + name);
		f.getParentFile().mkdirs();
		return f;
	}

	/** Starts the player on a device without the e-ink panel's service whose TVSlide.ini holds this text. */
	public static ActivityController<TVSlideActivity> launch(String ini) throws Exception {
		return launch(ini, false, true);
	}

	/**
	 * Starts the player on a landscape full-HD device whose TVSlide.ini holds this text; phoneState: the
	 * player was installed with READ_PHONE_STATE granted, as its device-owner setup gives.
	 */
	public static ActivityController<TVSlideActivity> launch(String ini, boolean eInkService, boolean phoneState) throws Exception {
		Application app = app();
		if (phoneState)
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		if (!eInkService)
			shadowOf(app).declareComponentUnbindable(new ComponentName("com.example.epdservice", "com.example.epdservice.USBConnectionService"));
		// the device's storage is this test's own (a thread of the last test may have asked for its own
		// after the reset, which Robolectric then keeps)
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache"));
		Files.write(config("TVSlide.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(TVSlideActivity.class, launch).setup();
	}

	/** Lets clock time run in 50 ms steps (the player's threads, then its main looper) until the condition holds. */
	public static boolean idleUntil(BooleanSupplier condition, long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}
}
