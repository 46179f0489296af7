/*
 * Runs the player's start-up sequence on a worker thread, touching the UI only through
 * BlockingOnUIRunnable so each UI step finishes before the next one starts. It first prepares
 * hardware: the Iiyama control, the Philips eInk connection and the Philips 10BDL LEDs. Then it
 * applies optional screen effects and rotation from TVPrefs and waits until TVPrefs.initTime.
 * After that it starts or stops the web service, loads fonts, and restores the last playlist and
 * IPTV playlist into the activity's list managers. It ends by starting the download and clock
 * tasks; an interrupt or a failed check between stages returns early and skips everything after
 * it.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.ralleren.tvslide4droid.util.FontsUtils;

import java.io.File;
import java.util.Locale;

class InitTask implements Runnable {

    final String tag;
    final TVSlideActivity activity;

    InitTask(TVSlideActivity activityNow, String tagNow) {
        tag = tagNow;
        activity = activityNow;
    }

    /**
     * Animation that rotates a view directly through its rotation properties instead of through
     * the Transformation, on any combination of axes chosen by the AXIS_ bit flags.
     */
    class MyRotateAnimation extends Animation {
        /**
         * Bit flags that can be ORed to rotate about several axes at once, e.g. AXIS_Y | AXIS_Z =
         * 6 sets both Y and in-plane rotation.
         */
        public static final int AXIS_X = 1;
        public static final int AXIS_Y = 2;
        public static final int AXIS_Z = 4;

        private final float from;
        private final float to;
        private final View view;
        private final int axis;

        public MyRotateAnimation(View view, float from, float to, int axis) {
            super();
            this.view = view;
            this.from = from;
            this.to = to;
            this.axis = axis;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation between from and to: from 0 to 360 at interpolatedTime 0.25
            // gives 90 degrees; equal ends skip the arithmetic.
            float angle = (from == to) ? from : from + (to - from) * interpolatedTime;
            if ((axis & AXIS_X) != 0) {
                view.setRotationX(angle);
            }
            if ((axis & AXIS_Y) != 0) {
                view.setRotationY(angle);
            }
            if ((axis & AXIS_Z) != 0) {
                view.setRotation(angle);
            }
        }
    }

    @Override
    public void run() {
        TVLog.i(tag, "Thread name: " + Thread.currentThread().getName());
        TVLog.i(tag, "Player started at " + TVUtils.msToHHMMSSMS(SystemClock.elapsedRealtime()));
        // Hardware set-up runs before any screen work; the eInk connection is stored on the
        // activity and is null when it could not be built.
        ControlIiyama.init();
        TVLog.i("PhilipsEInkInit", "Detecting Philips eInk, waiting for initialization and device info");
        activity.philipsEInkConnection = PhilipsEInkConnection.Build(TVSlideActivity.mainActivity);
        TVLog.i("PhilipsEInkInit", "Philips EInk Connection " + ((activity.philipsEInkConnection != null) ? "established" : "failed"));
        TVServers.loadServerList();

        // Philips 10BDL LED system
        if (android.os.Build.BRAND.toLowerCase().startsWith("philips") && android.os.Build.MODEL.startsWith("10BDL")) {
            TVLog.i(tag, "Initializing PHILIPS LED system");
            // hardSetPhilipsLED(-1) acts as a probe: a false result leads to the media player
            // check below.
            if (!TVUtils.hardSetPhilipsLED(-1)) {
                TVLog.i(tag, "PHILIPS LED commande failed, checking Mediaplayer");
                // If the LED command failed and the Philips media player is not running, the
                // activity is finished, and after 10 seconds the application is brought back.
                // Anti-quit is switched off for that span and restored afterwards, and run()
                // returns without further initialization.
                if (!TVUtils.isAppRunning(TVPrefs.mainActivity, "com.tpv.app.mediaplayer")) {
                    TVLog.i("TVSlideActivity/philipsHack", "Triggering PHILIPS Mediaplayer start");
                    boolean allowQuit = TVPrefs.enableAntiQuit;
                    TVPrefs.enableAntiQuit = false;
                    TVLog.i("TVSlideActivity/philipsHack", "Finish");
                    activity.finish();
                    TVUtils.waitFor(10000);
                    TVLog.i("TVSlideActivity/philipsHack", "Bringing back");
                    TVUtils.bringBackApplication(activity.getApplicationContext());
                    TVPrefs.enableAntiQuit = allowQuit;
                    return;
                } else {
                    TVLog.i("TVSlideActivity/philipsHack", "PHILIPS Mediaplayer is running, everything OK");
                }
            } else {
                TVLog.i(tag, "PHILIPS LED system is answering properly to commands");
            }
            // Cycles the LEDs red, green, blue for 333 ms each, then sets 0 to switch them off.
            TVUtils.setPhilipsLED(Color.RED);
            TVUtils.waitFor(333);
            TVUtils.setPhilipsLED(Color.GREEN);
            TVUtils.waitFor(333);
            TVUtils.setPhilipsLED(Color.BLUE);
            TVUtils.waitFor(333);
            TVUtils.setPhilipsLED(0);
        }
        // Shut all LED
        TVUtils.setLedColor(0, 0, 0, 0);

        // Optional screen effects
        if ((TVPrefs.trucsDeOuf & 1) == 1) {
            // trucsDeOuf bits are tested in else-if order, so only the lowest set bit among 1, 2
            // and 4 applies: a value of 6 gives the static tilt, not the slide effect. Bit 1 spins
            // the base layout about Y and Z at a linear rate, one turn per 60 seconds, restarting
            // forever.
            if (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    AnimationSet a = new AnimationSet(false);
                    final View view = activity.baseLayout;
                    final MyRotateAnimation an = new MyRotateAnimation(view, 0f, 360f, MyRotateAnimation.AXIS_Y | MyRotateAnimation.AXIS_Z);
                    an.setDuration(6 * 10000); // 60 seconds
                    an.setRepeatMode(Animation.RESTART);
                    an.setRepeatCount(Animation.INFINITE);
                    an.setInterpolator(new LinearInterpolator());
                    a.addAnimation(an);
                    activity.baseLayout.startAnimation(a);
                }
            }).startOnUiAndWait() || Thread.interrupted()) {
                // A true result from startOnUiAndWait, or a pending interrupt, ends initialization
                // here; the same check follows every UI step below.
                return;
            }
        } else if ((TVPrefs.trucsDeOuf & 2) == 2) {
            if (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    // Bit 2 applies a fixed tilt: 30° about X, 20° about Y and 45° in plane.
                    activity.baseLayout.setRotationX(30);
                    activity.baseLayout.setRotationY(20);
                    activity.baseLayout.setRotation(45);
                }
            }).startOnUiAndWait() || Thread.interrupted()) {
                return;
            }
        } else if ((TVPrefs.trucsDeOuf & 4) == 4) {
            Point p = TVUtils.getPhysicalDisplaySize();
            Point r = TVUtils.getRealDisplaySize();
            TVLog.i("TRUC_DE_OUF", "Phys: " + p + " - Real: " + r);
            // Bit 4 animates only when the physical width is smaller than the reported real width.
            if (p.x < r.x) {

                final AnimationSet animationSet = new AnimationSet(TVPrefs.mainActivity, null);

                // Four 1-second moves chained by start offsets: left 1920 px at 100 ms, up 1080 px
                // at 1200 ms, right at 2300 ms, down at 3400 ms, so one pass lasts 4400 ms.
                Animation outCurrent = new TranslateAnimation(0, -1920, 0, 0);
                outCurrent.setStartOffset(100);
                outCurrent.setDuration(1000);
                outCurrent.setInterpolator(new AccelerateDecelerateInterpolator());
                animationSet.addAnimation(outCurrent);

                outCurrent = new TranslateAnimation(0, 0, 0, -1080);
                outCurrent.setStartOffset(1200);
                outCurrent.setDuration(1000);
                outCurrent.setInterpolator(new AccelerateDecelerateInterpolator());
                animationSet.addAnimation(outCurrent);

                outCurrent = new TranslateAnimation(0, 1920, 0, 0);
                outCurrent.setStartOffset(2300);
                outCurrent.setDuration(1000);
                outCurrent.setInterpolator(new AccelerateDecelerateInterpolator());
                animationSet.addAnimation(outCurrent);

                outCurrent = new TranslateAnimation(0, 0, 0, 1080);
                outCurrent.setStartOffset(3400);
                outCurrent.setDuration(1000);
                outCurrent.setInterpolator(new AccelerateDecelerateInterpolator());
                animationSet.addAnimation(outCurrent);

                animationSet.setAnimationListener(new TranslateAnimation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // Restarting the finished set on the same layout repeats the cycle without
                        // end.
                        activity.baseLayout.startAnimation(arg0);
                    }
                });

                if (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        activity.baseLayout.startAnimation(animationSet);
                    }
                }).startOnUiAndWait() || Thread.interrupted()) {
                    return;
                }
            }

        }

        // rotateScreen 1 turns -90°, 2 turns 180° in place, 3 turns +90°; any other positive value
        // only logs.
        if (TVPrefs.rotateScreen > 0) {
            // Get the physical screen size.
            final Point physicalDisplaySize = TVUtils.getPhysicalDisplaySize(true);
            // The size is read on this thread and captured as a final Point, so the UI runnable
            // only reads it.
            TVLog.i("rotateScreen", "Physical display size: " + physicalDisplaySize.toString());

            // Set the rotation and recalculate the size of the view space available.
            if (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    switch (TVPrefs.rotateScreen) {
                        case 1:
                            TVLog.i("rotateScreen", "Rotating -90°");
                            // For a quarter turn the layout is sized height by width: on a
                            // 1920x1080 panel it becomes 1080 wide and 1920 tall, pivoting at
                            // (540, 540) before the -90° rotation.
                            FrameLayout.LayoutParams paramsA = new FrameLayout.LayoutParams(physicalDisplaySize.y, physicalDisplaySize.x);
                            activity.baseLayout.setLayoutParams(paramsA);
                            activity.baseLayout.setPivotX(physicalDisplaySize.y / 2.0f);
                            activity.baseLayout.setPivotY(physicalDisplaySize.y / 2.0f);
                            activity.baseLayout.setRotation(-90);

                            break;
                        case 2:
                            TVLog.i("rotateScreen", "Rotating -180°");
                            activity.baseLayout.setRotation(-180);
                            break;
                        case 3:
                            TVLog.i("rotateScreen", "Rotating +90°");
                            FrameLayout.LayoutParams paramsB = new FrameLayout.LayoutParams(physicalDisplaySize.y, physicalDisplaySize.x);
                            activity.baseLayout.setLayoutParams(paramsB);
                            // Same size swap as case 1, plus a shift right by width minus height;
                            // with 1920x1080 that is 840 px.
                            activity.baseLayout.setX(physicalDisplaySize.x - physicalDisplaySize.y);
                            activity.baseLayout.setPivotX(physicalDisplaySize.y / 2.0f);
                            activity.baseLayout.setPivotY(physicalDisplaySize.y / 2.0f);
                            activity.baseLayout.setRotation(90);
                            break;
                        default:
                            TVLog.i("rotateScreen", "Not rotating screen");
                            break;
                    }
                }
            }).startOnUiAndWait() || Thread.interrupted()) {
                return;
            }
        }

        TVLog.i(tag, "Stopping KODI process");

        // Kodi is stopped before the loading screen and playlist work begin.
        TVUtils.stopApplication("org.xbmc.kodi");

        TVLog.i(tag, "Displaying loading screen and waiting");
        // Waiting before continuing initialization
        if (SystemClock.elapsedRealtime() < TVPrefs.initTime) {
            if (activity.displayLoadingScreen("Initializing, please wait...", Gravity.TOP) != null) {
                while (SystemClock.elapsedRealtime() < TVPrefs.initTime) {
                    activity.setLoadingScreenText("Initializing, please wait " + String.format(Locale.FRANCE, "%02d", (TVPrefs.initTime - SystemClock.elapsedRealtime()) / 1000) + " seconds.");
                    // MXQ Plus devices stop waiting as soon as a network connection is present.
                    if (android.os.Build.MODEL.startsWith("MXQ Plus") && TVUtils.hasNetworkConnection()) {
                        break;
                    }
                    if (Thread.interrupted()) {
                        return;
                    }
                    try {
                        // An interrupted sleep throws, which ends run().
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        return;
                    }
                }
            }
        }
        // An interrupt raised during the wait skips the rest of initialization;
        // Thread.interrupted() also clears the flag.
        if (!Thread.interrupted()) {
            TVLog.i(tag, "Initialising stuff");
            TVUtils.getRealDisplaySize(true);
            // Reset date to time of day
            TVPrefs.startDate = new MyDate();
            // Clear the infoService
            TVUtils.clearInfoService();
            // alreadyDownloading stays true while the playlists are handled and is cleared just
            // before the download task starts.
            activity.alreadyDownloading = true;
            // localMode 0 runs the web service; any positive local mode stops it.
            if (TVPrefs.localMode == 0) {
                TVLog.i(tag, "Starting Web Service");
                activity.startWebService();
            }
            if (TVPrefs.localMode > 0) {
                TVLog.i(tag, "Local mode: stopping Web Service");
                activity.stopWebService();
            }
            // Check and download fonts
            TVLog.i(tag, "Initializing fonts");
            TVUtils.checkAndDownloadFonts();
            FontsUtils.updateFontsInfos();
            TVLog.i(tag, "Clearing screen");
            activity.clearScreen();
            // In local mode the stored "tfoscet" preference must Base64-decode to this device's
            // ID; a missing value, a mismatch or any Throwable clears and finishes the activity.
            if (TVPrefs.localMode > 0) {
                try {
                    String s = activity.getPreferences(Context.MODE_PRIVATE).getString("tfoscet", null);
                    if (s != null) {
                        if (!(new String(Base64.decode(s, Base64.NO_WRAP))).equals(TVUtils.getUniqueDeviceID())) {
                            activity.clearAndFinish();
                            return;
                        }
                    } else {
                        activity.clearAndFinish();
                        return;
                    }

                } catch (Throwable ex) {
                    activity.clearAndFinish();
                    return;
                }
            }
            TVLog.i(tag, "Loading existing content");
            boolean playlistLoaded = false;
            // If there is already a list loaded, use it
            if (TVUtils.fileExists(TVPrefs.localRoot + TVPrefs.flagFileName)) {
                // Create Playlist manager
                TVPlayListManager loadingListManager = new TVPlayListManager(activity.baseLayout, TVPrefs.localRoot, TVPrefs.flagFileName);
                // Load new playlist
                TVLog.i(tag, "Loading existing playlist");
                // The flag file marks a previously downloaded playlist. It is parsed into a
                // separate manager, so the running list is replaced only after a complete load.
                activity.displayLoadingScreen("Loading, please wait...", Gravity.TOP);
                if (loadingListManager.loadZippedXMLList(TVPrefs.localRoot, TVPrefs.listFileName)) {
                    // Update off days
                    TVOffDays.updateOffDays(TVPrefs.localRoot + TVPrefs.flagFileName);
                    // Check if IPTV is needed and init if necessary
                    if (TVUtils.checkFlagParameter(TVPrefs.localRoot + TVPrefs.flagFileName, "modeIPTV", "0").equals("1")) {
                        // With modeIPTV set to "1" in the flag file, IPTV is initialized from
                        // iptvDir, given a trailing slash if missing, plus iptvConf; without
                        // iptvDir no IPTV is set up.
                        String s = TVUtils.checkFlagParameter(TVPrefs.localRoot + TVPrefs.flagFileName, "iptvDir", null);
                        if (s != null) {
                            if (!s.endsWith("/")) {
                                s += "/";
                            }
                            loadingListManager.initIPTV(s, TVUtils.checkFlagParameter(TVPrefs.localRoot + TVPrefs.flagFileName, "iptvConf", ""));
                        }
                    }
                    // Retry until temporary files are moved in
                    while (!TVUtils.moveTempToFinal(TVPrefs.localRoot, ".ltmp")) {
                        // moveTempToFinal is retried every 100 ms with no attempt limit, so the
                        // list's .ltmp files are in place before the list is used.
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            // An interrupted sleep ends initialization
                            return;
                        }
                    }
                    TVUtils.updateWorkingRange(TVPrefs.localRoot + TVPrefs.flagFileName);
                    // Duplicate Playlist
                    TVLog.i(tag, "Duplicating PlayList");
                    // The screen is turned on, the base manager is emptied and then filled from
                    // the loading manager, whose own list is cleared afterwards; playlistLoaded
                    // becomes true only on this path.
                    activity.setScreenOn(true);
                    // Clear current list for normal mode
                    activity.baseListManager.clearList();
                    // Move list from loading playlist
                    activity.baseListManager.duplicateAndInitManager(loadingListManager);
                    TVLog.i(tag, "Cleaning up");
                    loadingListManager.clearList();
                    playlistLoaded = true;
                } else {
                    // A failed load deletes the flag file and leaves playlistLoaded false, so the
                    // download path below is taken.
                    TVLog.w(tag, "List loading failed, forcing reload by deleting flag.txt");
                    File f = new File(TVPrefs.localRoot + TVPrefs.flagFileName);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            if (!playlistLoaded) {
                TVLog.i(tag, "No exiting valid playlist - downloading");
                // If we're not in local mode, and there is no connectivity...
                if (TVPrefs.localMode != 1 && !TVUtils.hasNetworkConnection()) {
                    // Outside local mode 1 with no network, the loading screen shows a star
                    // animation and connectivity is checked once per second until a connection
                    // appears.
                    final TVTextView view = activity.displayLoadingScreen("Waiting for network connection...", Gravity.TOP);
                    // Display animation and wait for network
                    while (!TVUtils.hasNetworkConnection()) {
                        if (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                            @Override
                            public void onRunOnUIThread() {
                                // Seconds of uptime modulo 4 pick one to four stars: 7300 ms gives
                                // 7 % 4 = 3, four stars. The default case is not reached, since
                                // elapsedRealtime is never negative.
                                switch ((int) (SystemClock.elapsedRealtime() / 1000 % 4)) {
                                    default:
                                        return;
                                    case 0:
                                        view.setText("* Waiting for network connection *");
                                        return;
                                    case 1:
                                        view.setText("** Waiting for network connection **");
                                        return;
                                    case 2:
                                        view.setText("*** Waiting for network connection ***");
                                        return;
                                    case 3:
                                        view.setText("**** Waiting for network connection ****");
                                        return;
                                }
                            }
                        }).startOnUiAndWait() || Thread.interrupted()) {
                            return;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            // Thread.sleep aborted
                            return;
                        }
                    }
                }
                // Only a message is shown here; downloading itself begins with the download task
                // at the end.
                activity.displayLoadingScreen("Downloading, please wait...", Gravity.TOP);
            }
            // Load IPTV playlist if present
            if (TVPrefs.IPTV_Enabled && TVUtils.fileExists(TVPrefs.IPTV_LOCALROOT + TVPrefs.flagFileName)) {
                // Create Playlist manager
                TVPlayListManager loadingListManager = new TVPlayListManager(activity.baseLayout, TVPrefs.IPTV_LOCALROOT,
                        TVPrefs.flagFileName);
                //Load new playlist
                TVLog.i(tag, "Loading IPTV playlist");
                // Same load, move and swap sequence as the main playlist, but into iptvListManager
                // and only when IPTV is enabled and its flag file exists; a failed load deletes
                // that flag file.
                if (loadingListManager.loadZippedXMLList(TVPrefs.IPTV_LOCALROOT,
                        TVPrefs.listFileName)) {
                    // Retry until temporary files are moved in
                    while (!TVUtils.moveTempToFinal(TVPrefs.IPTV_LOCALROOT, ".ltmp")) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            // An interrupted sleep ends initialization
                            return;
                        }
                    }
                    //Duplicate Playlist
                    TVLog.i(tag, "Duplicating PlayList");
                    activity.iptvListManager.clearList();
                    activity.iptvListManager.duplicateAndInitManager(loadingListManager);
                    TVLog.i(tag, "Cleaning up");
                    loadingListManager.clearList();
                } else {
                    File f = new File(TVPrefs.IPTV_LOCALROOT + TVPrefs.flagFileName);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            // Nothing is presently being downloaded
            activity.alreadyDownloading = false;
            // All LEDs are switched off again before the periodic tasks begin.
            TVUtils.setLedColor(0, 0, 0, 0);
            // Starting download and clock tasks
            TVLog.i(tag, "Starting download and clock tasks");
            // These tasks start only when every earlier stage ran without returning.
            activity.startDownloadTask("application startup");
            activity.startClockTask();
        }
    }
}
