/*
 * Sends ConfigReceiver's broadcast actions and checks their effect on TVSlide.ini. The first test
 * launches a served player through PlayerFixture and waits until it answers. It then registers a
 * receiver on RESULT, which collects the answers that REQUEST_CONFIG and EXPORT_CONFIG send on the
 * caller's callback action. After that it applies new INI text, first inline and then through a
 * shared file URI. Every send() is addressed to the player's own package and ticked so delivery
 * happens before the assertions. The second test instead sends a calling_uid mapped to another
 * installed package and expects the INI unchanged.
 */
package com.ralleren.storage;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.PlayerStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.ralleren.storage.integration.ConfigReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The config exchange with other applications, on a running player: REQUEST_CONFIG and
 * EXPORT_CONFIG answer on the caller's action, APPLY_CONFIG replaces the INI from text or from a
 * file shared through ConfigFileProvider; a caller that is not trusted is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigExchangeTest {

	/**
	 * The action name handed over in EXTRA_RESULT_CALLBACK; the answers come back as broadcasts on
	 * it.
	 */
	private static final String RESULT = "test.CONFIG_RESULT";
	private final PlayerFixture rig = new PlayerFixture();
	/**
	 * Answers in arrival order: the REQUEST_CONFIG answer first, then the EXPORT_CONFIG answer.
	 */
	private final List<Bundle> answers = new ArrayList<>();

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void theConfigIsToldExportedAndReplaced() throws Exception {
		rig.serve();
		rig.launch(rig.serviceIni(""));
		// Ticks up to 10 times until a Ping1 call returns something, so the player is running
		// before any broadcast.
		assertTrue(rig.tickUntil(10, () -> rig.call("Ping1") != null));
		Application app = PlayerStart.app();
		File ini = PlayerStart.config("TVSlide.ini");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getExtras());
			}
		}, new IntentFilter(RESULT), Context.RECEIVER_EXPORTED);

		send(new Intent(ConfigReceiver.ACTION_REQUEST_CONFIG).putExtra(ConfigReceiver.EXTRA_RESULT_CALLBACK, RESULT));
		send(new Intent(ConfigReceiver.ACTION_EXPORT_CONFIG).putExtra(ConfigReceiver.EXTRA_RESULT_CALLBACK, RESULT));
		// Both answers are already in, because each send() ticks the player after broadcasting.
		assertEquals(2, answers.size());
		assertTrue(answers.get(0).getBoolean("config_exists"));
		assertEquals(ini.getAbsolutePath(), answers.get(0).getString("config_location"));
		assertTrue(answers.get(1).getBoolean("success"));
		assertEquals(read(ini), answers.get(1).getString(ConfigReceiver.EXTRA_CONFIG_TEXT));

		send(new Intent(ConfigReceiver.ACTION_APPLY_CONFIG).putExtra(ConfigReceiver.EXTRA_CONFIG_TEXT, "[System]\nDeviceName=FromText\n"));
		// The applied text replaces the whole file rather than being merged into it.
		assertEquals("[System]\nDeviceName=FromText\n", read(ini));

		File shared = PlayerStart.config("import.ini");
		Files.write(shared.toPath(), "[System]\nDeviceName=FromFile\n".getBytes(StandardCharsets.UTF_8));
		// The authority under which the file in the config folder is shared; the receiver reads
		// the content from this URI.
		Uri uri = FileProvider.getUriForFile(app, "com.ralleren.tvslide4droid.configprovider", shared);
		send(new Intent(ConfigReceiver.ACTION_APPLY_CONFIG).putExtra(ConfigReceiver.EXTRA_CONFIG_URI, uri));
		assertEquals("[System]\nDeviceName=FromFile\n", read(ini));
	}

	@Test
	public void anUntrustedCallerIsIgnored() throws Exception {
		Application app = PlayerStart.app();
		File ini = PlayerStart.config("TVSlide.ini");
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = "com.other.app";
		// Installs a package and maps uid 12345 to it, so the calling_uid extra resolves to an
		// application other than the player.
		shadowOf(app.getPackageManager()).installPackage(other);
		shadowOf(app.getPackageManager()).setPackagesForUid(12345, "com.other.app");
		String before = read(ini);

		// Unlike send(), this broadcast is not limited to the player's package.
		app.sendBroadcast(new Intent(ConfigReceiver.ACTION_APPLY_CONFIG).putExtra("calling_uid", 12345)
				.putExtra(ConfigReceiver.EXTRA_CONFIG_TEXT, "[System]\nDeviceName=Intruder\n"));
		rig.tick();

		assertEquals(before, read(ini));
	}

	private void send(Intent intent) throws Exception {
		// Limits delivery to the player's own receivers; the tick then lets the broadcast be
		// handled.
		PlayerStart.app().sendBroadcast(intent.setPackage(PlayerStart.app().getPackageName()));
		rig.tick();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
