/*
 * Layers another playlist over the current one and shows or hides it, either right away or when a
 * remote-control command arrives. init finds the overlay playlist by name when none was given, and
 * createView borrows that playlist's base layout as this element's view. startView either starts
 * playback at once, when the command is empty, or waits hidden for the command. receiveKeyAction
 * toggles visibility and starts or stops the overlay playlist on a separate thread, and a Timer
 * hides it again after delay milliseconds. visSync guards visibility and the timer, while playSync
 * keeps the start and stop calls of separate toggles from overlapping.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class ELOverlayMedia extends ELOv
{
    private static final String TAG = "ELOverlayMedia";
    private Timer pageTimer = null;
    private final Object visSync = new Object();
    private final Object playSync = new Object();
    private boolean visibility = false;
    String overlayListName;
    TVPlayList overlayList = null;
    /**
     * Auto-hide delay in milliseconds; 0 disables automatic hiding.
     */
    long delay = 0;
    /**
     * Key value that toggles the overlay; empty means the overlay plays as soon as the element
     * starts.
     */
    String command;
    ELBase parentElement;

    public ELOverlayMedia(String stream, String overlayListName,
                          String overlayCmd, TVPlayList overlayList, long delay)
    {
        super(stream, "Overlay Media " + overlayListName);

        this.overlayListName = overlayListName;
        command = overlayCmd;
        this.overlayList = overlayList;
        this.delay = delay;
        position = 1;
    }

    @Override
    public boolean init(TVPlayList playList)
    {
        if (super.init(playList))
        {
            if (overlayList == null)
            {
                TVPlayListManager manager = TVPrefs.mainActivity.baseListManager;
                if (manager != null)
                {
                    overlayList = manager.getSpecificList(overlayListName);
                }
            }
        }
        // Returns true even when the base init fails or no list is found.
        return true;
    }

    public void setParentElement(ELBase parent)
    {
        parentElement = parent;
    }

    /**
     * A file counts as protected if the base element protects it or it belongs to a non-empty
     * overlay playlist.
     */
    @Override
    public boolean isFileProtected(String fName)
    {
        if (super.isFileProtected(fName))
        {
            return true;
        }

        if (overlayList != null && overlayList.getSize() > 0)
        {
            TVPlayListManager manager = TVPrefs.mainActivity.baseListManager;
            if (manager != null)
            {
                return manager.isInList(overlayList, fName);
            }
        }
        return false;
    }

    private void startTimer()
    {
        // Cancels any running countdown first, so each call restarts the full delay instead of
        // stacking timers.
        stopTimer();

        if (delay > 0)
        {
            // Create new timer
            pageTimer = new Timer(name + " Timer " + TVUtils.getUniqueString());
            pageTimer.schedule(new myPageTimerTask(), delay);
        }
    }

    private void stopTimer()
    {
        if (pageTimer != null)
        {
            pageTimer.cancel();
        }
    }

    /**
     * Showing restarts the auto-hide countdown and hiding cancels it; the flag alone does not
     * start or stop playback.
     */
    public void setVisibility(boolean vis)
    {
        synchronized (visSync)
        {
            visibility = vis;
            if (vis)
            {
                startTimer();
            } else
            {
                stopTimer();
            }
        }
    }

    public boolean getVisibility()
    {
        synchronized (visSync)
        {
            return visibility;
        }
    }

    /**
     * Restarts the countdown only while visible; with delay 10000, a call 8 seconds after showing
     * moves hiding to 18 seconds after showing.
     */
    public void resetTimer()
    {
        synchronized (visSync)
        {
            if (visibility)
            {
                startTimer();
            }
        }
    }

    /**
     * Receive keyboard / remote input
     */
    public void receiveKeyAction(int ev, KeyEvent e, String value, String msg)
    {
        TVLog.i(TAG, "receiveKeyAction: " + ev + ", " + (e != null ? e.toString() : "No Event") + ", " + value);

        synchronized (visSync)
        {
            // Toggles on an exact match of the command, or on BACK only while visible, so BACK
            // never opens a hidden overlay.
            if ((value != null && value.equals(command)) ||
                    (visibility && (ev == KeyEvent.KEYCODE_BACK)))
            {
                TVLog.i(TAG, "Command received by OverlayMedia - Visibility " + Boolean.toString(visibility));
                // The state is flipped under the lock; on a separate thread playback then follows
                // the current visibility, so the last run matches the latest state.
                final boolean visNow = visibility;
                // Java monitors are re-entrant, so setVisibility can take visSync again while this
                // thread already holds it.
                setVisibility(!visNow);
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (playSync)
                        {
                            if (getVisibility())
                            {
                                overlayList.startPlayBack(false);
                            } else
                            {
                                overlayList.stopPlayBack(false);
                            }
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public View createView(Context context)
    {
        super.createView(context);

        if (overlayList != null)
        {
            // Without an overlay list the view made by the base createView is kept.
            elementView = overlayList.getBaseLayout();
        }

        return elementView;
    }

    @Override
    public void startView()
    {
        super.startView();
        if (elementView != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // bringToFront has to run on the UI thread, so it is posted to the view while
                    // the rest continues on this thread.
                    elementView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            elementView.bringToFront();
                        }
                    });

                    // With no command the overlay plays and is visible at once; otherwise it
                    // starts hidden and ignores clicks until the command arrives.
                    if (command.isEmpty())
                    {
                        overlayList.startPlayBack(false);
                        setVisibility(true);
                    } else
                    {
                        setVisibility(false);
                        elementView.setClickable(false);
                    }
                }
            }).start();
        }
    }

    @Override
    public void stopView()
    {
        super.stopView();

        // Hiding cancels the auto-hide timer, so it cannot fire after the element stops.
        setVisibility(false);

        if (overlayList != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    overlayList.stopPlayBack(false);
                }
            }).start();
        }
    }

    @Override
    public String getStatus()
    {
        String stat = "Overlaymedia delay " + delay + " command " + command + "\n";

        if (overlayList != null)
        {
            ELBase element = overlayList.getActualElement();
            if (element != null)
            {
                stat += "\n" + element.getStatus();
            }
        }
        return stat;
    }

    //-- Called when the page timer triggers
    class myPageTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the timer's thread: stops playback, then clears visibility, which also
            // cancels this timer.
            overlayList.stopPlayBack(false);
            setVisibility(false);
        }
    }
}
