package com.ralleren.tvslide4droid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ralleren.tvslide4droid.TVSlideActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The player's start for tests, as Android starts it (the application, then its launcher activity). */
public final class PlayerStart {

	private PlayerStart() {
	}

	/** Starts the player on a landscape full-HD device whose TVSlide.ini holds this text. */
	public static ActivityController<TVSlideActivity> launch(String ini) throws Exception {
		RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
		Application app = RuntimeEnvironment.getApplication();
		// every device has its ANDROID_ID (Robolectric's has none); no app here provides the e-ink service
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
		shadowOf(app).declareComponentUnbindable(new ComponentName("com.example.epdservice", "com.example.epdservice.USBConnectionService"));
		Files.write(new File(app.getFilesDir(), "config/TVSlide.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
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
