/*
 * Drives PlayerFixture with the host's remote schedule and waits until image1.png shows. It then
 * sends keys to the activity one character at a time, each as a down and an up event followed by a
 * tick. Typed digits show as text at once. After the gathering delay, 123 plays image3.png, 77
 * first opens a password dialog that only "secret" passes, and 999 leaves image1.png on screen.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.RemoteSchedule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the start: a list is played in its zone when its code is typed (the keys gathered for a
 * second, shown at the top right), behind its password where one is set.
 */
@RunWith(RobolectricTestRunner.class)
public class TypedCodeTest {

	private final PlayerFixture player = new PlayerFixture();

	@After
	public void stop() {
		player.stop();
	}

	private void type(String keys) throws InterruptedException {
		for (char c : keys.toCharArray()) {
			// "KEYCODE_" plus the character names Android's key code; for example, '1' gives
			// KEYCODE_1.
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + c);
			player.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			player.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			// A tick after each key lets the player take it in before the next one, since keys are
			// gathered over time.
			player.tick();
		}
	}

	private void startPlaying() throws Exception {
		player.serve();
		RemoteSchedule.serve(player, new String[0]);
		player.start();
		assertTrue(player.tickUntil(30, () -> player.shown().equals("image:image1.png")));
	}

	@Test
	public void typedCodePlaysItsList() throws Exception {
		startPlaying();
		type("123");
		assertEquals("text:123", player.shown());
		assertTrue(player.shown(), player.tickUntil(5, () -> player.shown().equals("image:image3.png")));
	}

	@Test
	public void aCodeBehindAPasswordPlaysOnlyWithIt() throws Exception {
		startPlaying();
		type("77");
		assertTrue(player.tickUntil(3, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		answer("wrong");
		// Ten ticks after a wrong password, the first list is still playing, showing image1 or
		// image2 and not image3.
		for (int t = 0; t < 10; t++) player.tick();
		assertTrue(player.shown(), player.shown().startsWith("image:image1.png") || player.shown().equals("image:image2.png"));

		type("77");
		assertTrue(player.tickUntil(3, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		answer("secret");
		assertTrue(player.shown(), player.tickUntil(5, () -> player.shown().equals("image:image3.png")));
	}

	@Test
	public void anUnknownCodePlaysNothing() throws Exception {
		startPlaying();
		type("999");
		for (int t = 0; t < 20; t++) player.tick();
		assertEquals("image:image1.png", player.shown());
	}

	/** Types the text into the password dialog and confirms it. */
	private void answer(String text) throws InterruptedException {
		// The latest dialog is the password prompt opened by the typed code; its text field is
		// found by walking its decor view.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText field = find(dialog.getWindow().getDecorView());
		field.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		player.tick();
	}

	/**
	 * A depth-first search that returns the first EditText in child order, or null if the tree
	 * holds none.
	 */
	private static EditText find(android.view.View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = find(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		return null;
	}
}
