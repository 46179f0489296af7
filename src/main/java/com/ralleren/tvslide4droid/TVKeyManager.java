/*
 * Keeps a static table that maps key strings to an action playing a playlist in a zone, with an
 * optional password. keyPressed either matches a single key at once (immediate) or buffers up to
 * five characters, shows them in an overlay, and restarts a one-second timer on each accepted key.
 * When the timer fires, myKeyTask removes the overlay, resets the buffer and runs the action whose
 * key equals the whole buffer. keyActionList is both the table and the lock guarding the buffer,
 * overlay and timer state. Disabling the manager or clearing the actions cancels the timer and
 * removes the overlay, waiting for the UI thread to finish the removal.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

final class TVKeyManager  {
    final static String TAG = "TVKeyManager";

    interface KeyAction {
        void keyAction();
    }
    /**
     * One binding: the typed key, an optional password (null means no prompt), the playlist and
     * the zone it plays in.
     */
    private static class KeyCallback {
        public String key;
        public String pass;
        public int zone;
        public KeyAction action;
        public TVPlayList list;

        /**
         * The playlist is started on a new thread, so the caller, which may be the timer thread or
         * a dialog callback, does not wait for playSpecialListInZone.
         */
        private void playIt() {
            Runnable command = new Runnable() {
                @Override
                public void run() {
                    TVPrefs.mainActivity.baseListManager.playSpecialListInZone(
                            list, zone, true);
                }
            };

            Thread thread = new Thread (command);
            thread.start();
        }

        KeyCallback (String key, String pass, TVPlayList list, int zone) {
            this.key = key;
            this.zone = zone;
            this.list = list;
            this.pass = pass;

            action = new KeyAction() {
                @Override
                public void keyAction() {
                    TVLog.i (TAG, "Key >" + KeyCallback.this.key + "< action: play playlist "
                            + KeyCallback.this.list.getName() + " in zone " + KeyCallback.this.zone);
                    // With a password, a prompt is posted to the UI thread; playIt runs only when
                    // the entered text equals pass exactly, and a cancel or a wrong entry does
                    // nothing.
                    if (KeyCallback.this.pass == null)
                        playIt();
                    else {
                        TVUtils.AlertActions actions = new TVUtils.AlertActions() {
                            @Override
                            public void onOk(String text) {
                                if (text.equals(KeyCallback.this.pass)) {
                                    playIt();
                                }
                            }

                            @Override
                            public void onCancel(String text) {

                            }
                        };
                        TVPrefs.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TVUtils.alertDialog(
                                        "Authentification", "Accés Protégé",
                                        "Entrez le mot de passe", "", true,
                                        "Valider", null, false, actions, 30L
                                        );
                            }
                        });
                    }
                }
            };
        }
    }

    /**
     * Ordered, with one entry per key because addKeyAction replaces an existing match.
     */
    private static final LinkedList<KeyCallback> keyActionList = new LinkedList<>();
    private static boolean enabled;
    private static String characters = "";
    private static Timer keyTimer = null;
    private static TVTextView keyOverlay = null;

    /**
     * Re-registering a key replaces its entry in place, so only the latest binding is used. list
     * must be non-null, since its name is logged before anything else.
     */
    public static void addKeyAction (String key, String pass, TVPlayList list, int zone) {
        TVLog.i (TAG, "Setting key action for key >" + key + "< playlist " + list.getName());
        synchronized (keyActionList) {
            int keyIndex = findKey (key);
            KeyCallback keyCallback = new KeyCallback(key, pass, list, zone);
            if (keyIndex < 0) keyActionList.add(keyCallback);
            else keyActionList.set(keyIndex, keyCallback);
        }
    }

    public static void removeKeyAction (String key) {
        synchronized (keyActionList) {
            int keyIndex = findKey(key);
            if (keyIndex >= 0) {
                keyActionList.remove(keyIndex);
            }
        }
    }

    /**
     * Linear scan returning the first index whose key equals the argument, or -1. Every caller
     * holds the keyActionList lock around it.
     */
    private static int findKey (String key) {
        int keyIndex = 0;
        for (; keyIndex < keyActionList.size(); keyIndex++) {
            KeyCallback callback = keyActionList.get(keyIndex);
            if ((callback != null) && (callback.key.equals(key))) {
                return keyIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the previous state so a caller can restore it later. Disabling cancels the pending
     * timer, removes any overlay and empties the buffer, so a partial entry is never matched.
     */
    public static boolean enableKeyManager (boolean enable) {
        boolean enabledBefore = enabled;
        enabled = enable;
        TVLog.i (TAG, "Enabled: " + enabled);
        if (!enabled) {
            if (keyTimer != null) {
                keyTimer.cancel();
                if (keyOverlay != null) {
                    new BlockingOnUIRunnable(TVPrefs.mainActivity,
                            new BlockingOnUIRunnableListener() {
                                @Override
                                public void onRunOnUIThread() {
                                    TVPrefs.mainActivity.baseLayout.removeView(keyOverlay);
                                }
                            }).startOnUiAndWait();
                    keyOverlay = null;
                }
            }
            characters = "";
        }
        return enabledBefore;
    }

    public static boolean keyPressed (String key, boolean immediate) {
        TVLog.i (TAG, "keyPressed: " + key);
        // Strips every character outside 0x20 to 0x7F; a key made only of such characters becomes
        // empty, is ignored, and the method returns false.
        key = key.replaceAll("[^\\x20-\\x7F]", "");
        if ((enabled) && !key.isEmpty()) {
            // Buffered mode returns true whether or not the key was stored, so the caller treats
            // the key as consumed.
            if (!immediate) {
                TVLog.i (TAG, "Characters: " + characters);
                synchronized (keyActionList) {
                // Once five characters are buffered, further keys are dropped and the timer is not
                // restarted. For example, after "12345" a "6" is ignored and "12345" is looked up
                // when the timer fires.
                if (characters.length() < 5) {
                    if (keyTimer != null) {
                        // Each accepted key restarts the one-second window, so "1" then "2" typed
                        // within a second are looked up together as "12".
                        keyTimer.cancel();
                    }
                    characters += key;
                    TVLog.i (TAG, "Key buffer: " + characters);

                    if (keyOverlay == null) {
                        keyOverlay = new TVTextView(TVPrefs.mainActivity);
                        TVBaseLayout.LayoutParams params = new TVBaseLayout.LayoutParams(
                                TVBaseLayout.LayoutParams.WRAP_CONTENT,
                                TVBaseLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        Point point = TVUtils.getRealDisplaySize();
                        // Margins are 5% of the display height from the top and 5% of the width
                        // from the right; on 1920x1080 that is 54 and 96 pixels.
                        params.setMargins(0, point.y * 5 / 100, point.x * 5 / 100, 0);
                        keyOverlay.setLayoutParams(params);
                        keyOverlay.setPadding(10, 10, 10, 10);
                        keyOverlay.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        keyOverlay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
                        // Black at alpha 128 of 255, so the content behind stays half visible.
                        keyOverlay.setBackgroundColor(Color.argb(128,0,0,0));
                        // The overlay is added directly from the calling thread, whereas every
                        // removal path goes through BlockingOnUIRunnable.
                        TVPrefs.mainActivity.baseLayout.addView(keyOverlay);
                        keyOverlay.bringToFront();
                    }
                    keyOverlay.setText(characters);

                    keyTimer = new Timer("TVKeyManager key timer");
                    keyTimer.schedule(new myKeyTask(), 1000);
                }
                }
                return (true);
            } else {
                TVLog.i (TAG, "Searching for immediate key action.");
                synchronized(keyActionList) {
                    int keyIndex = findKey(key);
                    if (keyIndex >= 0) {
                        TVLog.i (TAG, "Immediate key action found.");
                        // The action runs while the lock is held; playIt starts its own thread and
                        // the password prompt is posted to the UI thread.
                        keyActionList.get(keyIndex).action.keyAction();
                        return (true);
                    }
                }
            }
        }
        return (false);
    }


    /**
     * Empties the table and drops any pending input. The overlay is removed only while a timer
     * exists, as in enableKeyManager.
     */
    public static void clearKeyActions () {
        TVLog.i (TAG, "Clearing key actions");
        synchronized(keyActionList) {
            keyActionList.clear();
        }

        if (keyTimer != null) {
            keyTimer.cancel();
            if (keyOverlay != null) {
                new BlockingOnUIRunnable(TVPrefs.mainActivity,
                        new BlockingOnUIRunnableListener() {
                            @Override
                            public void onRunOnUIThread() {
                                TVPrefs.mainActivity.baseLayout.removeView(keyOverlay);
                            }
                        }).startOnUiAndWait();
                keyOverlay = null;
            }
        }
        characters = "";
    }


    /**
     * Fires one second after the last accepted key, on the Timer's background thread.
     */
    static class myKeyTask extends TimerTask {
        public void run() {
            final TVTextView overlay;
            final String keys;
            // The overlay and buffer are taken and reset under the lock, so a key pressed during
            // the removal below starts a new buffer and overlay instead of extending this one.
            synchronized(keyActionList) {
                overlay = keyOverlay;
                keys = characters;
                keyOverlay = null;
                characters = "";
            }
            // Blocks the timer thread until the UI thread has removed the overlay.
            new BlockingOnUIRunnable(TVPrefs.mainActivity,
                    new BlockingOnUIRunnableListener() {
                        @Override
                        public void onRunOnUIThread() {
                            TVPrefs.mainActivity.baseLayout.removeView(overlay);
                        }
                    }).startOnUiAndWait();
            synchronized(keyActionList) {
                // The whole buffer must equal a registered key; "12" does not run the action for
                // "1".
                int keyIndex = findKey(keys);
                if (keyIndex >= 0) {
                    TVLog.i (TAG, "Invoking action for key >" + keys + "<: " +
                            keyActionList.get(keyIndex).list.getName());
                    keyActionList.get(keyIndex).action.keyAction();
                }
            }
        }
    }
}
