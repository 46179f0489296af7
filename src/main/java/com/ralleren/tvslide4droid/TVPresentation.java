package com.ralleren.tvslide4droid;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;

/**
 * Playlist shown on a secondary screen (an Android presentation display).
 */
public class TVPresentation extends Presentation
{
	private static final String TAG = "TVPresentation";

	public interface CallBack
	{
		// The presentation has ended (dismissed, or its display removed)
		void onStopped();
	}

	private TVBaseLayout layout = null;
	private TVPlayList playList = null;

	private TVPresentation(Context outerContext, Display display)
	{
		super(outerContext, display);
	}

	/**
	 * Shows a presentation on the screen-th presentation display (1 for the first one); returns
	 * null when there is no such display. Must run on the UI thread.
	 */
	public static TVPresentation createPresentation(Activity activity, int screen, final CallBack callBack)
	{
		DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
		Display[] displays = (manager != null) ? manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) : new Display[0];
		if (screen < 1 || screen > displays.length)
		{
			TVLog.w(TAG, "No presentation display " + screen + " (" + displays.length + " found)");
			return null;
		}
		final TVPresentation presentation = new TVPresentation(activity, displays[screen - 1]);
		presentation.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				presentation.stopPlayList();
				if (callBack != null) callBack.onStopped();
			}
		});
		try {
			presentation.show();
		} catch (Exception e) {
			TVLog.e(TAG, "Unable to show presentation on display " + screen + ": " + e.toString());
			return null;
		}
		TVLog.i(TAG, "Presentation on display " + displays[screen - 1].getName());
		return presentation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layout = new TVBaseLayout(getContext());
		setContentView(layout);
	}

	/**
	 * Plays (a copy of) the named playlist of the main manager full screen on this display, in
	 * place of the one it played. Not to be called on the UI thread.
	 */
	public void screenPlayList(String playListName)
	{
		TVPlayListManager manager = TVPrefs.mainActivity.baseListManager;
		TVPlayList model = (manager != null) ? manager.getSpecificList(playListName) : null;
		if (model == null)
		{
			TVLog.w(TAG, "Playlist " + playListName + " not found");
			return;
		}
		stopPlayList();
		TVPlayList list = new TVPlayList(model.getName(), layout, false);
		manager.duplicateAndInitPlayList(list, model);
		Display display = getDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getRealSize(size);
		list.setPosition(0, 0, size.x, size.y);
		playList = list;
		TVLog.i(TAG, "Playing " + playListName + " on " + display.getName() + " (" + size.x + "x" + size.y + ")");
		list.startPlayBack(false);
	}

	private void stopPlayList()
	{
		if (playList != null)
		{
			final TVPlayList list = playList;
			playList = null;
			// Stopping waits for the UI thread, so on it the stop runs on its own thread
			if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						list.stopPlayBack(false);
					}
				}).start();
			} else list.stopPlayBack(false);
		}
	}
}
