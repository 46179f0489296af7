package com.ralleren.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.activity.ComponentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The phone-state permission: held, nothing is asked; not held, with no device owner and no root
 * grant on this device, the user is asked and the activity finishes as the check ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStatePermissionTest {

	private ActivityController<ComponentActivity> controller;

	@After
	public void stop() {
		controller.pause().stop().destroy();
		DefaultContextExtKt.stopKoin();
	}

	@Test
	public void withoutThePermissionTheUserIsAskedAndTheActivityFinishes() {
		PermissionManager manager = manager();
		manager.ensureReadPhoneState();

		assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
				shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void aHeldPermissionAsksNothing() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PermissionManager manager = manager();
		manager.ensureReadPhoneState();

		assertNull(shadowOf(controller.get()).getLastRequestedPermission());
		assertFalse(controller.get().isFinishing());
	}

	/** The manager is made while the activity is created, as its result launcher needs. */
	private PermissionManager manager() {
		controller = Robolectric.buildActivity(ComponentActivity.class).create();
		PermissionManager manager = new PermissionManager(RuntimeEnvironment.getApplication(), controller.get(), null);
		controller.start().resume();
		return manager;
	}
}
