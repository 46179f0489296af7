/*
 * Checks configuration that comes from the server: ini_defaults.tvt merged into TVSlide.ini, a
 * refused Ping1, customer code changes, the saved-server selector and the cloud dialog. Each test
 * serves the fixture, launches the activity with a service INI, and ticks until a request, a
 * dialog or finishing shows the player reached that stage. ini() then reads the written INI file
 * to check what was stored.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.PlayerStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ralleren.tvslide4droid.util.CloudUtils;
import com.ralleren.tvslide4droid.util.CustomerUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The server's part in the configuration, from the start: its ini_defaults.tvt merged into the
 * INI, its Ping1 refusing the credentials, a new customer code taken only where the server has it,
 * the saved servers' selector and the cloud dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

	/**
	 * A new fixture for each test instance, stopped after each test.
	 */
	private final PlayerFixture rig = new PlayerFixture();

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void theServersDefaultsAreMergedIntoTheIniThenThePlayerRestarts() throws Exception {
		rig.serve();
		// LogToFile=3 has no " = " around its equals sign.
		rig.served.put("/TVTSlide/.TVSlide-Config/demo/ini_defaults.tvt",
				"[Display]\nLogoOffsetX = 7\n[System]\nDeviceName = Player1\nLogToFile=3\n".getBytes(StandardCharsets.UTF_8));
		TVSlideActivity player = rig.launch(rig.serviceIni(""));
		// The activity finishes in order to restart with the merged INI.
		assertTrue(rig.tickUntil(10, player::isFinishing));

		String ini = ini();
		assertTrue(ini, ini.contains("[Display]\nLogoOffsetX = 7\n"));
		assertFalse("a line without \" = \" is left out: " + ini, ini.contains("LogToFile"));
		assertEquals("text:Configuration updated, restarting...", com.ralleren.tvslide4droid.host.PlayerFixture.shown(player.baseLayout));
	}

	@Test
	public void credentialsThatThePingRefusesOpenTheConfiguration() throws Exception {
		rig.serve();
		// res=0 is the refusal.
		rig.soap.put("Ping1", "res=0");
		TVSlideActivity player = rig.launch(rig.serviceIni(""));
		assertTrue(rig.tickUntil(10, () -> ShadowDialog.getLatestDialog() != null));

		assertEquals("text:Error pinging webservice at " + rig.root + "nv/TVToolsWebService.asmx: bad credentials or license problem",
				com.ralleren.tvslide4droid.host.PlayerFixture.shown(player.baseLayout));
		assertEquals("Configuration", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// With the credentials refused, the schedule flag is never requested.
		assertFalse(rig.asked.contains("/TVTSlide/demo/flag.txt"));
	}

	@Test
	public void theCustomerCodeChangesOnlyToALevelTheServerHas() throws Exception {
		rig.serve();
		rig.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		// Both the demo and the other level have a flag, so both exist on the server.
		rig.served.put("/TVTSlide/other/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		rig.launch(rig.serviceIni(""));
		assertTrue(rig.tickUntil(10, () -> rig.asked.contains("/TVTSlide/demo/flag.txt")));

		// nope has no flag on the server, so the change is refused and the level stays demo.
		assertFalse(CustomerUtils.changeCustomerCode("nope"));
		assertEquals("demo", TVPrefs.scheduleLevel);
		assertTrue(CustomerUtils.changeCustomerCode("other"));

		assertEquals(rig.root + "TVTSlide/other/", TVPrefs.remoteRoot);
		assertTrue(ini(), ini().contains("CustomerCode = other\n"));
		// The other level's flag must be requested at least twice, meaning the player keeps
		// polling the new level.
		assertTrue(rig.tickUntil(20, () -> rig.asked.lastIndexOf("/TVTSlide/other/flag.txt") > rig.asked.indexOf("/TVTSlide/other/flag.txt")));
	}

	@Test
	public void theServerSelectorSwitchesToTheChosenServer() throws Exception {
		rig.serve();
		// servers.xml is written before launch, zeta first.
		Files.write(PlayerStart.config("servers.xml").toPath(), ("<SERVERS>" + server("zeta", "c1") + server("alpha", "c2") + "</SERVERS>").getBytes(StandardCharsets.UTF_8));
		TVSlideActivity player = rig.launch(rig.serviceIni(""));
		assertTrue(rig.tickUntil(10, () -> rig.asked.contains("/TVTSlide/demo/flag.txt")));

		TVServers.displayServerSelector();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The selector lists alpha before zeta, unlike the order in the file.
		assertEquals("alpha.test", list.getAdapter().getItem(0));
		assertEquals("zeta.test", list.getAdapter().getItem(1));
		// Index 1 picks zeta.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertTrue(rig.tickUntil(10, player::isFinishing));

		String ini = ini();
		// The written INI escapes ':' as "\:" in values.
		assertTrue(ini, ini.contains("ServerRoot = http\\://zeta.test/TVTSlide/\n") && ini.contains("ServiceURL = http\\://zeta.test/nv/TVToolsWebService.asmx\n"));
		// The company of the chosen server, c1, is stored too.
		assertTrue(ini, ini.contains("CompanyName = c1\n"));
	}

	@Test
	public void theCloudDialogStoresTheServerAndEncryptedCredentials() throws Exception {
		rig.serve();
		// CompanyName is stored encrypted, and the dialog shows it decrypted.
		TVSlideActivity player = rig.launch(rig.serviceIni("CompanyName=" + TVCrypto.encrypt("Acme") + "\n"));
		assertTrue(rig.tickUntil(10, () -> rig.asked.contains("/TVTSlide/demo/flag.txt")));

		CloudUtils.changeCloud();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Children 1 and 3 of the custom view's first child are the server root and company
		// fields.
		ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(rig.root, ((EditText) fields.getChildAt(1)).getText().toString());
		assertEquals("Acme", ((EditText) fields.getChildAt(3)).getText().toString());
		((EditText) fields.getChildAt(1)).setText("http://127.0.0.1:9");
		((EditText) fields.getChildAt(3)).setText("NewCo");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(rig.tickUntil(10, player::isFinishing));

		String ini = ini();
		assertTrue(ini, ini.contains("ServerRoot = http\\://127.0.0.1\\:9/TVTSlide/\n") && ini.contains("ServiceURL = http\\://127.0.0.1\\:9/nv/TVToolsWebService.asmx\n"));
		// The new company is stored encrypted, with '=' escaped as "\=".
		assertTrue(ini, ini.contains("CompanyName = " + TVCrypto.encrypt("NewCo").replace("=", "\\=") + "\n"));
	}

	/**
	 * A saved-server entry with password p and empty HTTP credentials.
	 */
	private static String server(String host, String company) {
		return "<SERVER><name>http://" + host + ".test/TVTSlide/</name><serviceURL>http://" + host + ".test/nv/TVToolsWebService.asmx</serviceURL>"
				+ "<companyName>" + company + "</companyName><password>p</password><httpLogin></httpLogin><httpPassword></httpPassword></SERVER>";
	}

	/**
	 * Reads the INI file as written by the player.
	 */
	private static String ini() throws Exception {
		return new String(Files.readAllBytes(PlayerStart.config("TVSlide.ini").toPath()), StandardCharsets.UTF_8);
	}
}
