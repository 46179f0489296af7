/*
 * Robolectric tests of licence activation on a player with an empty device name. The licence
 * arrives in one of three ways: a licence file on external storage, a CONFIGURE broadcast sent
 * before launch, or the configuration dialog. The licence server can't be reached here, so each
 * path that sends a number ends in a "Licence error" dialog. `okOnLicenceError` waits for that
 * dialog and answers it, after which the configuration dialog opens again with the values filled
 * in. Each test then compares `TVSlide.ini` with the starting text, to show a refusal writes
 * nothing. The last test leaves the licence blank: the dialog only stores the name and level, and
 * the activity finishes.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.PlayerStart;
import com.ralleren.tvslide4droid.setup.SetupBroadcastReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Licence activation of a player that is not configured yet, from the start: the licence file or a
 * CONFIGURE broadcast's licence and name (auto) or the configuration dialog (manual) goes to the
 * licence server, which can't be had here; the player says so and goes back to its configuration, its
 * settings untouched.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	/**
	 * The empty DeviceName makes the player unconfigured; the same text is compared after each
	 * test to prove the INI was left untouched.
	 */
	private static final String UNCONFIGURED = "[System]\nDeviceName=\n";
	private final PlayerFixture rig = new PlayerFixture();

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void theLicenceFileIsRefusedAndTheConfigurationOpens() throws Exception {
		// Written before launch so the startup finds the licence and sends it without any dialog
		// input.
		File licence = new File(Environment.getExternalStorageDirectory(), "tvslide/.license");
		licence.getParentFile().mkdirs();
		Files.write(licence.toPath(), "AAAA-BBBB-CCCC-DDDD".getBytes(StandardCharsets.UTF_8));
		TVSlideActivity player = rig.launch(UNCONFIGURED);

		okOnLicenceError();

		AlertDialog config = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Configuration", shadowOf(config).getTitle());
		assertEquals("AAAA-BBBB-CCCC-DDDD", field(config, R.id.edt_license_number));
		// With no name given, the dialog proposes AUTO followed by twelve digits.
		assertTrue(field(config, R.id.edt_device_name).matches("AUTO\\d{12}"));
		// Behind the dialog, the player's layout shows only the not-configured message.
		assertEquals("text:Player not configured", com.ralleren.tvslide4droid.host.PlayerFixture.shown(player.baseLayout));
		assertEquals(UNCONFIGURED, ini());
	}

	@Test
	public void theNameAndLicenceOfAConfigureBroadcastAreUsedAndRefused() throws Exception {
		// The extras carry the name with surrounding spaces; the dialog later shows it trimmed to
		// "Lobby".
		PlayerStart.app().sendBroadcast(new Intent(SetupBroadcastReceiver.ACTION_CONFIGURE).setPackage(PlayerStart.app().getPackageName())
				.putExtra(SetupBroadcastReceiver.EXTRA_JSON, "{\"name\":\" Lobby \",\"license\":\"AB12-CD34\"}"));
		// Lets the receiver handle the broadcast before the player is launched.
		rig.tick();
		rig.launch(UNCONFIGURED);

		okOnLicenceError();

		AlertDialog config = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("AB12-CD34", field(config, R.id.edt_license_number));
		assertEquals("Lobby", field(config, R.id.edt_device_name));
		assertEquals(UNCONFIGURED, ini());
	}

	@Test
	public void aLicenceNumberTypedInTheDialogIsRefusedAndTheDialogComesBack() throws Exception {
		rig.launch(UNCONFIGURED);
		AlertDialog config = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) config.findViewById(R.id.edt_license_number)).setText("ab12cd34ef56gh");
		((EditText) config.findViewById(R.id.edt_device_name)).setText("Hall");
		// Submits the typed values, which triggers the licence server call.
		config.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		okOnLicenceError();

		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		// A new dialog instance is shown, not the one that was submitted.
		assertTrue(again != config && again.isShowing());
		// The refused number comes back reformatted: "ab12cd34ef56gh" becomes "AB12-CD34-EF56GH".
		assertEquals("AB12-CD34-EF56GH", field(again, R.id.edt_license_number));
		assertEquals("Hall", field(again, R.id.edt_device_name));
		assertEquals(UNCONFIGURED, ini());
		// A refused number is not saved as a licence file.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "tvslide/.license").exists());
	}

	@Test
	public void withoutLicenceNumberTheDialogOnlyStoresTheNameAndLevel() throws Exception {
		TVSlideActivity player = rig.launch(UNCONFIGURED);
		AlertDialog config = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) config.findViewById(R.id.edt_device_name)).setText("Hall");
		((EditText) config.findViewById(R.id.edt_schedule_level)).setText("lobby");
		config.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With no licence number there is no server call, and the activity finishes within ten
		// seconds.
		assertTrue(rig.tickUntil(10, player::isFinishing));

		String ini = ini();
		// The level typed in the dialog is stored as CustomerCode, and no ServerRoot line is
		// written.
		assertTrue(ini, ini.contains("DeviceName = Hall\n") && ini.contains("CustomerCode = lobby\n"));
		assertFalse(ini, ini.contains("ServerRoot"));
	}

	/** The licence server's refusal, shown as the code shows it, answered OK. */
	private void okOnLicenceError() throws Exception {
		// Polls for up to ten seconds until the newest dialog is the licence error, since the
		// server call ends off the main thread.
		assertTrue(rig.tickUntil(10, () -> ShadowDialog.getLatestDialog() != null && "Licence error".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unable to join the licence server", shadowOf(error).getMessage());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the configuration dialog reopen after OK before the caller inspects it.
		rig.tick();
	}

	private static String field(AlertDialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	private static String ini() throws Exception {
		// The INI read back raw, so the comparison is byte for byte with `UNCONFIGURED`.
		return new String(Files.readAllBytes(PlayerStart.config("TVSlide.ini").toPath()), StandardCharsets.UTF_8);
	}
}
