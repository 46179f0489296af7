/*
 * Tests the player's SOAP calls against the fixture's HTTP service. The fixture records each
 * request in `calls` and answers from the `soap` map, keyed by method name or by method and com.
 * The first test starts the whole player and checks the startup ping and a parsed reply. The
 * others call TVService directly and check the cases that yield null: an unknown method, refused
 * Basic credentials, an empty result or a Fault, and a non-numeric page.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.PlayerStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The SOAP service from the start: the player pings the service with the INI's company credentials
 * and HTTP Basic from its encrypted HttpLogin/HttpPassword, then its calls go through TVService and
 * come back parsed; what TVService turns into "no answer".
 */
@RunWith(RobolectricTestRunner.class)
public class SoapServiceTest {

	private final PlayerFixture rig = new PlayerFixture();

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void callsCarryTheIniCredentialsAndComeBackParsed() throws Exception {
		rig.serve();
		PlayerStart.app();
		// The fixture accepts only this user:password pair in the Basic header.
		rig.credentials = "user16:pw16";
		// The key is method.com, and the reply text gives the fields of the parsed answer.
		rig.soap.put("genericMethod1.43", "res=sent\ns1=hello back");
		TVSlideActivity player = rig.launch(rig.serviceIni("HttpLogin=" + TVCrypto.encrypt("user16") + "\nHttpPassword=" + TVCrypto.encrypt("pw16")
				+ "\nCompanyName=" + TVCrypto.encrypt("Acme") + "\nPassword=" + TVCrypto.encrypt("secret") + "\n"));
		// The player pings on its own at startup, so the test waits up to 10 s for that call to be
		// recorded.
		assertTrue(rig.tickUntil(10, () -> rig.call("Ping1") != null));
		PlayerFixture.Call ping = rig.call("Ping1");
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user16:pw16".getBytes()), ping.authorization);
		assertEquals("Acme", ping.params.get("myCompany"));
		assertEquals("secret", ping.params.get("myPassword"));

		TVToolsResponse answer = player.sendServiceCommand("genericMethod1", "43", "dest", "dev1", "hello", "1");

		assertEquals("sent", answer.result);
		assertEquals("", answer.error);
		assertEquals("hello back", answer.getField("s1"));
		PlayerFixture.Call sent = rig.call("genericMethod1");
		// The positional arguments map to named parameters: "43" goes to com, "hello" to s3 and
		// "1" to v1.
		assertEquals("43", sent.params.get("com"));
		assertEquals("hello", sent.params.get("s3"));
		assertEquals("1", sent.params.get("v1"));
	}

	@Test
	public void anUnknownMethodSendsNothing() throws Exception {
		rig.serve();
		assertNull(call("noSuchMethod", "1"));
		// Null alone does not show that nothing was sent, so the empty request log is checked as
		// well.
		assertTrue(rig.calls.isEmpty());
	}

	@Test
	public void refusedCredentialsGiveNoAnswer() throws Exception {
		rig.serve();
		PlayerStart.app();
		rig.credentials = "user16:pw16";
		rig.soap.put("StopSession1", "res=ok");
		TVPrefs.httpLogin = TVCrypto.encrypt("user16");
		// The login matches but the password does not, so the fixture refuses and the call yields
		// null.
		TVPrefs.httpPassword = TVCrypto.encrypt("wrong");
		assertNull(call("StopSession1", "sess"));
	}

	@Test
	public void anEmptyResultOrAFaultGivesNoAnswer() throws Exception {
		rig.serve();
		PlayerStart.app();
		TVPrefs.httpLogin = TVPrefs.httpPassword = "";
		rig.soap.put("genericMethod.34", "res=\nerror=refused");
		assertNull(call("genericMethod", "34", "0", "0", "AAAA", ""));
		assertNull("no answer for getIPTVConfig: a Fault", call("getIPTVConfig", "dev1"));
		// The Fault call did reach the service; only its answer is dropped.
		assertNotNull(rig.call("getIPTVConfig"));
	}

	@Test
	public void aPageThatIsNoNumberGivesNoAnswerAndTheNextCallStillGoes() throws Exception {
		rig.serve();
		PlayerStart.app();
		TVPrefs.httpLogin = TVPrefs.httpPassword = "";
		rig.soap.put("genericMethod1.27", "res=ok");
		// Both calls run on one worker with a 30 s limit, so a hang fails the test instead of
		// blocking it. Reusing the same thread shows that the failed "page" call leaves the next
		// call able to complete.
		ExecutorService calls = Executors.newSingleThreadExecutor();
		try {
			assertNull(calls.submit(() -> call("genericMethod1", "27", "ppc", "push", "page", "0")).get(30, TimeUnit.SECONDS));
			assertEquals("ok", calls.submit(() -> call("genericMethod1", "27", "ppc", "push", "2", "0")).get(30, TimeUnit.SECONDS).result);
		} finally {
			calls.shutdownNow();
		}
	}

	/** One call through TVService, as TVSlideActivity.callWebService makes it. */
	private TVToolsResponse call(String method, String... args) {
		// Layout is namespace, service URL, method name, then the method's own arguments from
		// index 3 on.
		String[] params = new String[3 + args.length];
		params[0] = "http://vendor.example/";
		params[1] = rig.root + "nv/TVToolsWebService.asmx";
		params[2] = method;
		System.arraycopy(args, 0, params, 3, args.length);
		TVService service = new TVService();
		service.execute(params);
		return service.getResponse();
	}
}
