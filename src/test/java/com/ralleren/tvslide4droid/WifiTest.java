/*
 * Drives the Wi-Fi watchdog and the scripts' Wi-Fi calls by hand under Robolectric: each step
 * sends a broadcast, idles the main looper so receivers run, and then, where services or alarms
 * matter, calls PlayerHost.runDeviceWork. WifiManager's shadow supplies the scan results, saved
 * networks and connection info, and the assertions read back what the code did to it. The
 * watchdog's settings go into its SharedPreferences before the first check that reads them.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralleren.tvslide4droid.host.PlayerHost;
import com.ralleren.tvslide4droid.wifi.WifiWatchdogBootReceiver;
import com.ralleren.tvslide4droid.wifi.WifiWatchdogService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi: the watchdog service (started with the application, then by its alarm and the clock ticks)
 * resets a Wi-Fi that is on but not connected once per poll interval and turns it off after the set
 * number of resets (settings in wifi_watchdog_prefs); scripts scan, connect and read the signal
 * through TVWifiManager.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	/**
	 * Stays null in the boot test, which starts no player.
	 */
	private PlayerRun run;

	@After
	public void stop() {
		// Without a player, only Koin is stopped, so the next test's start finds no Koin context
		// left over.
		if (run != null) run.stop();
		else DefaultContextExtKt.stopKoin();
	}

	/**
	 * One minute tick as Android sends it.
	 */
	private static void tick(Application app) throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// Idling first lets the tick's receivers run, so any service start they ask for is queued
		// before runDeviceWork creates or re-runs the service.
		shadowOf(Looper.getMainLooper()).idle();
		PlayerHost.runDeviceWork(app);
	}

	@Test
	public void aWifiOnButNotConnectedIsResetEachPollThenTurnedOffAfterTheSetFailures() throws Exception {
		run = new PlayerRun();
		run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		Application app = RuntimeEnvironment.getApplication();
		// The values are committed synchronously before the first runDeviceWork, because the
		// service's first check at creation reads them. Poll interval 1 and disable-after 2 make
		// each tick a poll.
		app.getSharedPreferences(WifiWatchdogService.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putInt(WifiWatchdogService.PREF_POLL_INTERVAL, 1).putInt(WifiWatchdogService.PREF_DISABLE_AFTER, 2).commit();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// the service started with the application checks at once (reset 1), then on each clock tick
		PlayerHost.runDeviceWork(app);
		// The map holds the service only once runDeviceWork has created it, so this proves the
		// application asked for it to start.
		assertTrue(PlayerHost.runningServices(app).containsKey(WifiWatchdogService.class.getName()));
		assertTrue(wifi.isWifiEnabled());
		tick(app); // reset 2
		assertTrue(wifi.isWifiEnabled());
		// The watchdog reset at creation (1) and at the first tick (2), so with PREF_DISABLE_AFTER
		// at 2 the second tick turns the Wi-Fi off instead of resetting it.
		tick(app); // two resets made: off
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void aDisconnectReconnectsToTheLastNetworkThePlayerWasOn() throws Exception {
		run = new PlayerRun();
		run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		Application app = RuntimeEnvironment.getApplication();
		PlayerHost.runDeviceWork(app);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// There are two saved networks, and Lobby is not the first one added, so the reconnect
		// must choose by name. WifiConfiguration names carry quotes, while the connection info
		// name has none.
		android.net.wifi.WifiConfiguration office = new android.net.wifi.WifiConfiguration();
		office.SSID = "\"Office\"";
		android.net.wifi.WifiConfiguration lobby = new android.net.wifi.WifiConfiguration();
		lobby.SSID = "\"Lobby\"";
		wifi.addNetwork(office);
		int lobbyId = wifi.addNetwork(lobby);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Lobby");
		shadowOf(wifi).setConnectionInfo(info);

		// A CONNECTED Wi-Fi state makes the watchdog store the current name as PREF_LAST_SSID.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lobby", app.getSharedPreferences(WifiWatchdogService.PREF_NAME, Context.MODE_PRIVATE).getString(WifiWatchdogService.PREF_LAST_SSID, null));

		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
		// The first element of the pair is the network id passed to enableNetwork.
		assertEquals(lobbyId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}

	@Test
	public void bootStartsTheWatchdogOnlyWhenEnabled() {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// After clearing, getNextStartedService sees only what the receiver starts.
		shadowOf(app).clearStartedServices();
		app.getSharedPreferences(WifiWatchdogService.PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(WifiWatchdogService.PREF_ENABLED, false).commit();
		// Alarms set before the receivers run. After the second boot the count must be unchanged
		// while an alarm is still scheduled, so a boot adds no alarm beside the one already set.
		int scheduled = shadowOf(alarms).getScheduledAlarms().size();

		new WifiWatchdogBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());

		app.getSharedPreferences(WifiWatchdogService.PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(WifiWatchdogService.PREF_ENABLED, true).commit();
		// The quick-boot action starts the watchdog just as BOOT_COMPLETED would.
		new WifiWatchdogBootReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWERON"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WifiWatchdogService.class.getName(), started.getComponent().getClassName());
		assertEquals(scheduled, shadowOf(alarms).getScheduledAlarms().size());
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void scriptsScanConnectAndReadTheSignal() throws Exception {
		run = new PlayerRun();
		run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> found = new ArrayList<>();
		found.add(ShadowScanResult.newInstance("Lobby", "02:00:00:00:00:01", "[ESS]", -70, 2412));
		found.add(ShadowScanResult.newInstance("Office", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437));
		// There are two Lobby entries on different access points. The expected list keeps one per
		// name, the -50 one over the -70 one, and puts Lobby before Office.
		found.add(ShadowScanResult.newInstance("Lobby", "02:00:00:00:00:03", "[ESS]", -50, 5180));
		shadowOf(wifi).setScanResults(found);
		TVScriptEngine engine = new TVScriptEngine(null);

		assertEquals("true", engine.executeImmediate("function scan() { return TVTools.enableWifi() && TVTools.scanWifi(); }", "scan()"));
		// Results are read only after the results-updated broadcast has been delivered through the
		// looper.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> results = new ArrayList<>();
		for (ScanResult r : TVWifiManager.getResults())
			results.add(r.SSID + " " + r.level);
		assertEquals(List.of("Lobby -50", "Office -60"), results);

		// The empty password is for the open "[ESS]" network. The configuration that connect adds
		// and enables stores the name with quotes.
		assertTrue(TVWifiManager.connect(TVWifiManager.getResults().get(0), ""));
		int netId = shadowOf(wifi).getLastEnabledNetwork().first;
		assertEquals("\"Lobby\"", shadowOf(wifi).getWifiConfiguration(netId).SSID);

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Lobby");
		shadowOf(info).setRssi(-50);
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is made active as well as given connection info.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// The expected 3 is the level the script API reports for RSSI -50.
		assertEquals("Lobby 3", engine.executeImmediate("function state() { return TVTools.getWifiConnectionName() + ' ' + TVTools.getWifiSignalLevel(); }", "state()"));
	}
}
