/*
 * Shows a named playlist as a modal dialog over the screen, as an element that has no file of its
 * own and manages its own view. The constructor looks up the playlist by the element name through
 * the main activity's list manager. startView sizes and places the dialog and asks the script
 * engine to open it, while stopView and removeView close it if it is still showing. Each of these
 * steps does nothing when no playlist of that name was found.
 */
package com.ralleren.tvslide4droid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.View;

/*
 * Modal playlist overlay
 */

public class ELModalPlaylist extends ELBase {

    private static final String TAG = "ELModalPlaylist";

    /**
     * Display time passed to the script engine; a value of zero or less is passed on too, with the
     * last argument then false.
     */
    private long duration;
    TVPlayList list = null;
    TVScriptEngine scriptEngine = new TVScriptEngine(null);

    public ELModalPlaylist(String path, String name, long duration) {
        super(path, name, false);

        this.duration = duration;
        setHasNoPhysicalFile(true);
        autoManagesView = true;

        // Retrieve the playlist
        list = TVPrefs.mainActivity.baseListManager.getSpecificList(this.name);

        TVLog.i(TAG, "Initialized overlay "+this.name);
    }

    @Override
    public boolean prepareView(TVPlayList parentList) {
        TVLog.i(TAG, "prepareView");
        return super.prepareView(parentList);
    }

    @Override
    public View createView(Context context) {
        TVLog.i(TAG, "createView");
        return super.createView(context);
    }

    @Override
    public void startView() {
        TVLog.i(TAG, "startView");
        super.startView();

        // Opens the dialog only once: while the playlist still reports a dialog, a second
        // startView just logs.
        if (list != null && list.getDialog() == null) {

            // Determine the size of the window
            Point contentSize = list.getContentSize();
            if (contentSize.x <= 0 || contentSize.y <= 0) {
                // Content size is unknown : use the whole screen
                contentSize = TVUtils.getRealDisplaySize();
            }

            // Determine the offsets
            Point screenSize = TVUtils.getRealDisplaySize();
            // Centres the window horizontally and puts it against the bottom edge: a 1920x1080
            // screen with 1280x200 content gives x 320, y 880, and with the whole screen as
            // content both offsets are 0.
            int x = (screenSize.x - contentSize.x) / 2;
            int y = (screenSize.y - contentSize.y);

            // Start the playlist
            TVLog.i(TAG, "Display Size: "+screenSize.toString()+" - Content size: "+contentSize.toString()+" => Offset: "+x+", "+y);
            scriptEngine.modalPlayList(list.getName(), x, y, contentSize.x, contentSize.y, 0, duration, (duration > 0));
        } else
            TVLog.i(TAG, "Modal dialog already running");

    }

    @Override
    public void stopView() {
        TVLog.i(TAG, "stopView");
        super.stopView();

        if (list != null) {

            // Close the dialog if it is running
            Dialog dialog = list.getDialog();
            if (dialog != null && dialog.isShowing())
                TVUtils.removeDialog(dialog);

        }
    }

    @Override
    public void removeView() {
        TVLog.i(TAG, "removeView");

        super.removeView();
        if (list != null) {

            // Close the dialog if it is running
            Dialog dialog = list.getDialog();
            if (dialog != null && dialog.isShowing())
                TVUtils.removeDialog(dialog);

        }
    }

}
