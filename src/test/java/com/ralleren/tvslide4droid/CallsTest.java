/*
 * Starts a player with a one-image schedule and runs JavaScript through
 * TVScriptEngine.executeImmediate, which is given the source and the call to evaluate. phoneCall
 * is checked through the ACTION_CALL intent that Robolectric recorded. The telecom side is acted
 * out by calling onCreateOutgoingConnection on a TVConnectionService built by Robolectric. That
 * service must publish its connection in the static TVUtils.phoneConnection, which endPhoneCall
 * then ends and clears.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Calls: a script's phoneCall asks the device to call the number; the call the device's telecom
 * service places through the player's TVConnectionService is the one endPhoneCall hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	/**
	 * Assigned inside each test; stop() relies on every test creating it.
	 */
	private PlayerRun run;

	@After
	public void stop() {
		run.stop();
	}

	@Test
	public void aScriptCallsANumberThenHangsUpTheCallOfTheConnectionService() throws Exception {
		run = new PlayerRun();
		run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		Application app = RuntimeEnvironment.getApplication();
		// Cleared so that the next started activity is the call intent.
		shadowOf(app).clearNextStartedActivities();
		TVScriptEngine engine = new TVScriptEngine(null);

		engine.executeImmediate("function call() { TVTools.phoneCall('+33123456789'); }", "call()");
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number is passed as a tel URI with its leading plus kept.
		assertEquals(Uri.fromParts("tel", "+33123456789", null), call.getData());

		// the device's telecom service places the call through the player's connection service
		TVConnectionService service = Robolectric.buildService(TVConnectionService.class).create().get();
		// The account handle names the player's own connection service.
		PhoneAccountHandle account = new PhoneAccountHandle(new ComponentName(app, TVConnectionService.class), "player");
		Connection connection = service.onCreateOutgoingConnection(account, new ConnectionRequest(account, call.getData(), new Bundle()));
		// The service must publish the very connection it returned, which is the one endPhoneCall
		// later reads.
		assertSame(connection, TVUtils.phoneConnection);

		engine.executeImmediate("function hangUp() { TVTools.endPhoneCall(); }", "hangUp()");
		assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
		// Hanging up disconnects with a LOCAL cause and clears the static field.
		assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
		assertNull(TVUtils.phoneConnection);
	}

	@Test
	public void hangingUpWithoutACallEndsNothing() throws Exception {
		run = new PlayerRun();
		run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		TVUtils.phoneConnection = null; // as in a new process: an earlier test may have left one

		new TVScriptEngine(null).executeImmediate("function hangUp() { TVTools.endPhoneCall(); }", "hangUp()");
		boolean told = false;
		// Nothing else shows the no-op, so the test looks in the TVUtils/endCall log for "No call
		// to end".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TVUtils/endCall"))
			told |= item.msg.equals("No call to end");
		assertEquals(true, told);
	}
}
