package com.ralleren.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.ralleren.tvslide4droid.TVSlideActivity;
import com.ralleren.tvslide4droid.host.PlayerFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The phone-state permission at the player's start (every other test's player holds it, as its
 * device-owner setup gives, and plays on): taken away, with no device owner and no root grant on this
 * device, the user is asked and the player ends before it starts anything.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStatePermissionTest {

	private final PlayerFixture rig = new PlayerFixture();

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void withoutThePermissionTheUserIsAskedAndThePlayerEnds() throws Exception {
		rig.serve();
		rig.phoneState = false;
		TVSlideActivity player = rig.launch(rig.serviceIni());

		assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
				shadowOf(player).getLastRequestedPermission().requestedPermissions);
		assertTrue(player.isFinishing());
		// a started player would ask its server for its configuration and schedule at once
		rig.tickUntil(3, () -> !rig.asked.isEmpty());
		assertEquals(List.of(), rig.asked);
	}
}
