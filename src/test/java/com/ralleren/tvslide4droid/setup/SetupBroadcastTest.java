package com.ralleren.tvslide4droid.setup;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.PlayerStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The provisioning broadcast: a CONFIGURE intent's JSON name and licence are kept in app_setup for the
 * automatic configuration (LicenceTest); blank values, other actions and intents without JSON change nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupBroadcastTest {

	private final PlayerFixture rig = new PlayerFixture();

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void blankValuesOtherActionsAndNoJsonChangeNothing() throws Exception {
		Application app = PlayerStart.app();
		configure(SetupBroadcastReceiver.ACTION_CONFIGURE, "{\"name\":\"  \",\"license\":\"ZZ99\"}");
		configure("com.ralleren.tvslide4droid.action.OTHER", "{\"name\":\"Other\"}");
		configure(SetupBroadcastReceiver.ACTION_CONFIGURE, null);

		assertNull(AppSetupRepository.getName(app));
		assertEquals("ZZ99", AppSetupRepository.getLicense(app));
	}

	private void configure(String action, String json) throws Exception {
		Intent intent = new Intent(action).setPackage(PlayerStart.app().getPackageName());
		if (json != null) intent.putExtra(SetupBroadcastReceiver.EXTRA_JSON, json);
		PlayerStart.app().sendBroadcast(intent);
		rig.tick();
	}
}
