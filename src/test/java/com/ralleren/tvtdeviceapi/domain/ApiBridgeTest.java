package com.ralleren.tvtdeviceapi.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralleren.tvslide4droid.TVSlideActivity;
import com.ralleren.tvslide4droid.TVToolsResponse;
import com.ralleren.tvslide4droid.host.PlayerStart;
import com.ralleren.tvslide4droid.host.ServerStandIn;
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys;
import com.ralleren.tvtdeviceapi.domain.mem.Preferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * With the new API, the activity's service calls go through ApiBridge: to the device's REST server
 * (its stand-in over HTTPS), Ping1 answered on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiBridgeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServerStandIn server;
	private ActivityController<TVSlideActivity> controller;

	@After
	public void stop() throws Exception {
		// The controller stays null if the launch threw; the activity is taken down in lifecycle
		// order before the server process is stopped.
		if (controller != null) controller.pause().stop().destroy();
		if (server != null) server.close();
		// Clears Koin's global context so the next test does not find the one left by this launch.
		DefaultContextExtKt.stopKoin();
	}

	@Test
	public void theActivitysServiceCommandsGoToTheRestServer() throws Exception {
		File content = folder.newFolder("server");
		// The content folder holds the reply expected for sendCommandPPCDebut1, under that
		// command's name.
		Files.write(new File(content, "sendCommandPPCDebut1.json").toPath(), "{\"res\": \"sent\", \"error\": \"\"}".getBytes(StandardCharsets.UTF_8));
		server = new ServerStandIn(content);
		// a device registered on this server (RegistrationViewModel stores its URL so)
		Preferences.set(PreferenceKeys.SERVER_URL, server.url);
		controller = PlayerStart.launch("[System]\nUseNewApi=1\nServerRoot=" + server.url + "/TVTSlide/\nCustomerCode=demo\nDeviceName=Player1\nCompanyName=Acme\n");

		TVToolsResponse sent = controller.get().sendServiceCommand("sendCommandPPCDebut1", "17", "NEXT", "0");
		TVToolsResponse ping = controller.get().sendServiceCommand("Ping1", "Acme", "secret");

		assertEquals("sent", sent.result);
		assertEquals("", sent.error);
		assertEquals("Acme", ping.result);
		// Ping1 is answered on the device: no SOAP call, no REST call for it
		assertTrue(server.received().stream().noneMatch(r -> r.contains("\"kind\": \"SOAP\"") || r.contains("Ping1")));
		List<String> rest = server.received().stream().filter(r -> r.contains("\"kind\": \"POST\"")).collect(Collectors.toList());
		// rest.toString() as the message shows every logged POST if the count is not exactly one.
		assertEquals(rest.toString(), 1, rest.size());
		// The body is logged as an escaped string inside the log line, so escaped newlines and
		// spaces are dropped before matching; the arguments "17" and "0" must arrive as the
		// numbers [17] and 0.
		String body = rest.get(0).replace("\\n", "").replace(" ", "");
		assertTrue(rest.get(0), rest.get(0).contains("\"path\": \"/sendCommandPPCDebut1\"")
				&& body.contains("\\\"sessionIDs\\\":[17],\\\"mes\\\":\\\"NEXT\\\",\\\"sessionPPC\\\":0"));
	}
}
