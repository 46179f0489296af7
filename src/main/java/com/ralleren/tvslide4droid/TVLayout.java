/*
 * Container for a playlist's content that reports user input to CamMotionDetector and can swallow
 * input when it is not interactive. When its playlist has backOnClick set, any touch release
 * restarts the current list on a new thread. On each touch-down it calls a public no-argument
 * layoutTouched method on its first child through reflection, if the child has one.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;

public class TVLayout extends TVBaseLayout {

    private static final String TAG = "TVLayout";

    String name = null;
    String key = null;
    TVPlayList list = null;
    boolean interactive = true;

    /**
     * No playlist is set, so touch releases never trigger the backOnClick restart.
     */
    TVLayout (Context context) {
        super(context, null);
    }

    TVLayout(Context context, TVPlayList list) {
        super(context);
        this.list = list;
        this.setBackgroundColor(Color.argb(0,0,0,0));
        setContentDescription("TVLayout" + (list != null ? " of " + list.getName() : ""));
        setClickable(true);
    }

    /**
     * The argument is stored as interactive as is: true lets events reach the children, false
     * consumes them.
     */
    public void setInteractive(boolean disabled) {
        this.interactive = disabled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event counts as user activity, including those swallowed while not
        // interactive.
        CamMotionDetector.userAction();
        if (interactive)
            return super.dispatchKeyEvent(event);
        else
            return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Checked before the interactive test, so backOnClick still works while input to the
        // children is blocked; playActualList runs on a new thread.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if ((list != null) && list.backOnClick) {
                Runnable command = new Runnable() {
                    @Override
                    public void run() {
                        TVPrefs.mainActivity.baseListManager.playActualList(true);
                    }
                };
                Thread thread = new Thread(command);
                thread.start();
            }
        }

        // Returning true marks the event handled, so the children never see it.
        if (interactive)
            return super.dispatchTouchEvent(event);
        else
            return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only touch-down counts as user activity here and triggers the child notification.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            CamMotionDetector.userAction();
            View child = getChildAt(0);
            if (child != null) {
                // Notify the first child through its optional layoutTouched() method
                try {
                    // getMethod finds only public methods, inherited ones included; a missing
                    // method or a failing call is caught and ignored.
                    Class params[] = new Class[0];
                    Method method = child.getClass().getMethod("layoutTouched", params);
                    if (method != null) {
                        Object actualParams[] = new Object[0];
                        method.invoke(child, actualParams);
                    }
                } catch (Exception e) {
                }
            }
        }

        // Interception itself is left to the parent class.
        return super.onInterceptTouchEvent(ev);
    }

    public void setName (String name) {
        this.name = name;
    }

    public void setKey (String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
