/*
 * Sets ANDROID_ID through Robolectric's Settings.Secure and checks that TVUtils.getUniqueDeviceID
 * returns it unchanged on every call. It then registers two shown dialogs with TVUtils and checks
 * that closeAllDialogs dismisses both, returns their count and empties the registry.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device identifier keys TVCrypto and the local-mode check, so it must come from the device
 * and stay the same; the dialog registry is what stopping playback relies on to close dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class TVUtilsDeviceTest {

	@After
	public void stopKoin() {
		DefaultContextExtKt.stopKoin();
	}

	@Test
	public void theDeviceIdComesFromTheDeviceAndStaysTheSame() {
		// TVPrefs.application is set before any lookup, and the ANDROID_ID value is written
		// through this same application's content resolver.
		TVPrefs.application = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(TVPrefs.application.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1c2a9b7d5e4c10");

		assertEquals("3f1c2a9b7d5e4c10", TVUtils.getUniqueDeviceID());
		assertEquals(TVUtils.getUniqueDeviceID(), TVUtils.getUniqueDeviceID());

		// Another device gives another identifier.
		Settings.Secure.putString(TVPrefs.application.getContentResolver(), Settings.Secure.ANDROID_ID, "0a0b0c0d0e0f1011");
		assertEquals("0a0b0c0d0e0f1011", TVUtils.getUniqueDeviceID());
	}

	@Test
	public void closeAllDialogsClosesEveryRegisteredDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog first = new Dialog(activity);
		Dialog second = new Dialog(activity);
		first.show();
		second.show();
		TVUtils.addDialog(first);
		TVUtils.addDialog(second);
		assertEquals(2, TVUtils.getNBDialogs());
		// The topmost dialog is the one registered last, here the second.
		assertSame(second, TVUtils.getTopMostDialog());

		// The return value is the number of dialogs closed, 2 here. Afterwards the count is 0 and
		// there is no topmost dialog.
		assertEquals(2, TVUtils.closeAllDialogs());

		assertFalse(first.isShowing());
		assertFalse(second.isShowing());
		assertEquals(0, TVUtils.getNBDialogs());
		assertTrue(TVUtils.getTopMostDialog() == null);
	}
}
