/*
 * Title-less dialog whose window stays on, shows over the lock screen and wakes the device. Each
 * time it regains focus it reapplies those flags and TVUtils.setUIVisibility on its decor view.
 * Every released key is forwarded to the main activity's current element before normal dispatch.
 */
package com.ralleren.tvslide4droid;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersiveDialog extends Dialog {
	/**
	 * Only stored and returned; nothing in the dialog reads it.
	 */
	private TVPlayList playList = null;

	public ImmersiveDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setWindowFlags();
	}

	public void setPlayList(TVPlayList playList) {
		this.playList = playList;
	}

	public TVPlayList getPlayList() {
		return playList;
	}

	private void setWindowFlags() {
		//keep screen on, show over the lock screen and wake the device
		Window window = getWindow();
		if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-up events are forwarded; both up and down events still reach the normal dialog
		// dispatch afterwards.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			TVPrefs.mainActivity.sendKeyEventToActualElement(event.getKeyCode(), event, null);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			Window window = getWindow();
			if (window != null) {
				View view = window.getDecorView();
				TVUtils.setUIVisibility(view, true);
			}
			// Flags are applied again on every focus gain, not only in the constructor.
			setWindowFlags();
		}
	}
}
