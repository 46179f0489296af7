/*
 * Starts stubs/adb/adbd.py with python3 as a child process and reads its port from the first line
 * it prints. A daemon thread then collects the rest of the process's output in device. With a
 * started player, TVScriptEngine runs a script that connects, runs two shell commands, closes and
 * tries a third command. The joined result string, together with the logged lines, shows whether
 * the player's key was allowed, already known or refused.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralleren.tvslide4droid.host.PlayerFixture;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A script of the started player runs shell commands on a device through ADB (adbConnect, adbShell,
 * adbClose: AdbClient, its key pair in filesDir) against the adbd stand-in (stubs/adb/adbd.py) on
 * 127.0.0.1: the device allows the player's key once, then knows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbShellTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final PlayerFixture player = new PlayerFixture();
	/**
	 * Thread-safe, because the reader thread appends while the test reads and clears it.
	 */
	private final List<String> device = new CopyOnWriteArrayList<>();
	/**
	 * Destroyed in stop() so the python process ends even when a test fails.
	 */
	private Process adbd;

	@After
	public void stop() {
		if (adbd != null) adbd.destroy();
		player.stop();
	}

	/** Starts the stand-in with these options; returns its port. */
	private int startDevice(String... options) throws Exception {
		File shell = folder.newFile("shell.txt");
		// Answer file for the shell: getprop ro.product.model is answered with StandIn, as the
		// expected result shows.
		Files.write(shell.toPath(), "getprop ro.product.model\tStandIn\\n".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port; the adb_keys file in the temporary folder holds
		// the keys the device has allowed.
		List<String> command = new java.util.ArrayList<>(List.of("python3", "stubs/adb/adbd.py", "--port", "0",
				"--keys", new File(folder.getRoot(), "adb_keys").getPath(), "--shell", shell.getPath()));
		command.addAll(List.of(options));
		adbd = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(adbd.getInputStream(), StandardCharsets.UTF_8));
		String first = out.readLine();
		assertTrue(first, first != null && first.startsWith("listening on 127.0.0.1:"));
		// Draining the remaining output keeps the process's pipe from filling and fills device for
		// the assertions.
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) device.add(line);
			} catch (Exception ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		return Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
	}

	private static String script(int port) {
		// The result joins the connect result with three outputs; the last shell call comes after
		// adbClose and must report "ADB not connected".
		return "function run() { var ok = TVTools.adbConnect('127.0.0.1', " + port + ");"
				+ " var out = ok + '|' + TVTools.adbShell('echo hello') + '|' + TVTools.adbShell('getprop ro.product.model');"
				+ " TVTools.adbClose(); return out + '|' + TVTools.adbShell('echo again'); }";
	}

	@Test
	public void aScriptRunsShellCommandsThroughAdb() throws Exception {
		int port = startDevice();
		player.serve();
		player.start();
		TVScriptEngine engine = new TVScriptEngine(null);
		// First run: the device sees a signature from an unknown key, then allows the public key,
		// and the player's key pair is written to filesDir.
		assertEquals("true|hello|StandIn|ADB not connected", engine.executeImmediate(script(port), "run()"));
		assertTrue(device.toString(), device.contains("signature of no known key") && device.stream().anyMatch(l -> l.startsWith("public key allowed")));
		assertTrue(new File(player.controller.get().getFilesDir(), "adbkey.pub").exists());

		// Cleared so that only the second run's lines are checked: the same key now signs as a
		// known one.
		device.clear();
		assertEquals("true|hello|StandIn|ADB not connected", engine.executeImmediate(script(port), "run()"));
		assertTrue(device.toString(), device.contains("signature of a known key"));
	}

	@Test
	public void aRefusedKeyOrNoDeviceLeavesTheScriptUnconnected() throws Exception {
		// --refuse makes the device refuse the key, so connect returns false and every shell call
		// reports that ADB is not connected.
		int port = startDevice("--refuse");
		player.serve();
		player.start();
		TVScriptEngine engine = new TVScriptEngine(null);
		assertEquals("false|ADB not connected|ADB not connected|ADB not connected", engine.executeImmediate(script(port), "run()"));
		// the stand-in's output is read on its own thread, which may lag the closed connection
		for (int t = 0; t < 50 && !device.contains("public key refused"); t++)
			Thread.sleep(100);
		assertTrue(device.toString(), device.contains("public key refused"));
		// Killed and waited for, so the third run finds nothing listening on the port and still
		// reports not connected.
		adbd.destroy();
		adbd.waitFor();
		assertEquals("false|ADB not connected|ADB not connected|ADB not connected", engine.executeImmediate(script(port), "run()"));
	}
}
