/*
 * Hosts its own copy of a playlist inside a layout of fixed size, fetches and checks that
 * playlist's media, and starts and stops playback on a background thread. The first setPlayList
 * call fills the view's own TVPlayList through the base list manager and renames it with the
 * view's unique suffix. validatePlayList then downloads the elements under localRoot, validates
 * them and removes unused files. play and stop share the starting, playing, stopping and
 * stopPending flags under playSync, so a stop that arrives while playback is still starting runs
 * once startPlayBack returns. The navigation and query methods use the inner list of a sole
 * ELDynamicPlayList element when there is one, and otherwise the playlist itself.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;

class DesignPlayListView extends TVBaseLayout{
    /**
     * Not final because setPlayList rewrites it to include uniqueID, so log lines from several
     * views can be told apart.
     */
    private String TAG = "DesignPlayListView";

    private TVPlayList playList;
    /**
     * Set by the first setPlayList call; any later call is ignored, so the view keeps the content
     * it received first.
     */
    boolean assigned;
    String uniqueID;
    /**
     * When true, play gives every controller element of the navigated list a duration of 86400000
     * ms (24 hours) and turns on index syncing.
     */
    public boolean isInteractive;

    /**
     * starting is true from play until the background thread's startPlayBack returns; stopPending
     * records a stop() that arrived in that window; stopping is true while stopPlayBack runs.
     */
    boolean starting, playing, stopping, stopPending;
    private final Object playSync = new Object();

    String localRoot;

    /**
     * Kept so the playlist can be placed at (0, 0, w, h) again each time it is assigned or played.
     */
    int w, h;

    public DesignPlayListView(Context context, String tagName, int dx, int dy, int dw, int dh, String localRootPath) {
        super(context, false, dx, dy, dw, dh);

        assigned = false;
        uniqueID = "";
        isInteractive = false;
        starting = false;
        playing = false;
        stopping = false;

        // Starts as an empty list named tagName; setPlayList can later fill it.
        playList = new TVPlayList(tagName, null, true);
        localRoot = localRootPath;

        w = dw;
        h = dh;
        
        // Replaces the empty value set above; it is used in TAG and as the playlist name suffix.
        uniqueID = TVUtils.getUniqueString();
    }
    
    public void setPlayList(TVPlayList newPlayList) {
        if (!assigned) {
            assigned = true;
            TAG = "DesignPlayListView(" + uniqueID + ")";
            
            // The name is read from playList afterwards, so the suffix below is added to whatever
            // name this call leaves on it.
            TVPrefs.mainActivity.baseListManager.duplicateAndInitPlayList(playList, newPlayList);

            String tmpName = playList.getName();
            playList.setParentLayout(this);
            playList.setPosition(0, 0, w, h);
            // For example a list named "loop" becomes "loop_" followed by this view's id, so two
            // views built from the same source list get distinct names.
            playList.setName(tmpName + "_" + uniqueID);
        }
    }

    public TVPlayList getPlayList() {
        return playList;
    }

    public void setLoopCallback(TVPlayList.Callback cb) {
        playList.setCallBack(cb);
    }
    
    public void addElement(ELBase elmt) {
        playList.elementList.add(elmt);
    }
    
    /**
     * Returns true even when some downloads failed; those failures are only logged as a warning.
     */
    public boolean validatePlayList() {
        TVLog.i(TAG, "Downloading elements");
        playList.setParentLayout(this);
        int errorCnt =
                TVPrefs.mainActivity.baseListManager.downloadList(playList, localRoot, TVPrefs.remoteRoot, false);
        if (errorCnt > 0) {
            TVLog.e(TAG, "WARNING: " + errorCnt + " errors while trying to download " +
                    TVUtils.getClassEnd(getClass().toString(), false) + " " + playList.getName());
        }
        // Downloaded files are moved out of the temporary area before the content is validated and
        // before the cleanup below runs.
        TVUtils.moveTempToFinal(localRoot);

        TVLog.i(TAG, "Validating list");
        TVPrefs.mainActivity.baseListManager.validateListContent(playList);

        TVLog.i(TAG, "Cleaning the mess");
        // Removes files under localRoot that are not in use, except those named
        // TVPrefs.listFileName and TVPrefs.flagFileName.
        TVUtils.cleanupUnusedFiles(
                localRoot, "",
                TVPrefs.mainActivity.baseListManager,
                new String[] {TVPrefs.listFileName, TVPrefs.flagFileName}
        );

        TVLog.i(TAG, "Playlist generation successful");
        
        return true;
    }
    
    public void clear() {
        playList.elementList.clear();
    }
    
    /**
     * Returns at once: playback starts on a new thread. A call is ignored while the view is
     * already playing or starting.
     */
    public void play(final boolean repeat) {
        if (playing || starting) {
            return;
        }
        TVLog.i(TAG, "Entering play for " + playList.getName());
        synchronized (playSync) {
            starting = true;

            final DesignPlayListView view = this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (stopping) {
                        TVLog.i(TAG, "Play waits for stop to finish for " + playList.getName());
                        // Polls in 1 ms steps until a running stop clears stopping; it leaves the
                        // wait early if threadSleep returns true.
                        while (stopping) {
                            if (TVUtils.threadSleep(1)) {
                                break;
                            }
                        }
                    }
                    TVLog.i(TAG, "Starting playback for " + playList.getName() + " (" + repeat + ")");
                    playList.setParentLayout(view);
                    playList.setPosition(0, 0, w, h);
                    if (isInteractive) {
                        TVLog.i(TAG, "is interactive");
                        TVPlayList actualList = playList;
                        // A list whose only element is an ELDynamicPlayList is treated as a
                        // wrapper, and its dynPlayList is the list the settings apply to. The
                        // methods below resolve their list the same way.
                        if (playList.elementList.size() == 1 && playList.elementList.get(0) instanceof ELDynamicPlayList) {
                            actualList = ((ELDynamicPlayList)playList.elementList.get(0)).dynPlayList;
                        }
                        if (actualList != null) {
                            actualList.setSyncUseIndex(true);
                            for (int i = 0; i < actualList.elementList.size(); i++) {
                                ELBase bsePL = actualList.elementList.get(i);
                                if (bsePL.isController) {
                                    // 86400000 ms is 24 hours, so a controller element is given a
                                    // day of display time.
                                    bsePL.duration = 86400000;
                                    bsePL.mediaDuration = 86400000;
                                }
                            }
                        }
                    }
                    // The argument is inverted: play(true) passes false here.
                    playList.startPlayBack(!repeat);
                    TVLog.i(TAG, "Playback started for " + playList.getName());
                    // playing becomes true only after startPlayBack returns. A stop() call made
                    // before then is carried out here.
                    boolean stopNow;
                    // starting and playing change together under the lock, so stop() always sees
                    // one of them set and never misses a start in progress.
                    synchronized (playSync) {
                        playing = true;
                        starting = false;
                        stopNow = stopPending;
                        stopPending = false;
                    }
                    if (stopNow) {
                        // Runs the stop that was deferred while starting; playing is true now, so
                        // stop goes ahead.
                        view.stop();
                    }
                }
            }).start();
        }
        TVLog.i(TAG, "Exiting play for " + playList.getName());
    }

    public boolean isReady() {
        return playList.isFirstElementStarted();
    }

    /**
     * Out-of-range indexes wrap around. With 5 elements, 5 or 7 becomes 0 and -1 or -3 becomes 4.
     */
    public void playElement(int index) {
        if (playList != null) {
            TVPlayList actualList = playList;
            if (playList.elementList.size() == 1 && playList.elementList.get(0) instanceof ELDynamicPlayList) {
                actualList = ((ELDynamicPlayList)playList.elementList.get(0)).dynPlayList;
            }
            if (actualList != null) {
                if (index > actualList.elementList.size()-1) {
                    index = 0;
                } else if (index < 0) {
                    index = actualList.elementList.size()-1;
                }
                TVLog.i(TAG, "Play element " + index);
                // The target is passed as the text "index=N" rather than as a number.
                actualList.playNextElement(true, "index=" + index);
            }
        }
    }

    public void playNextElement() {
        if (playList != null) {
            TVPlayList actualList = playList;
            if (playList.elementList.size() == 1 && playList.elementList.get(0) instanceof ELDynamicPlayList) {
                actualList = ((ELDynamicPlayList)playList.elementList.get(0)).dynPlayList;
            }
            if (actualList != null) {
                // Advances with wrap-around: with 5 elements, position 4 goes to 5, which becomes
                // 0.
                int localPosition = actualList.getPosition();
                localPosition++;
                if (localPosition > actualList.elementList.size()-1) {
                    localPosition = 0;
                }
                TVLog.i(TAG, "Play element " + localPosition);
                actualList.playNextElement(true, "index=" + localPosition);
            }
        }
    }

    public void playPreviousElement() {
        if (playList != null) {
            TVPlayList actualList = playList;
            if (playList.elementList.size() == 1 && playList.elementList.get(0) instanceof ELDynamicPlayList) {
                actualList = ((ELDynamicPlayList)playList.elementList.get(0)).dynPlayList;
            }
            if (actualList != null) {
                // Steps back with wrap-around: position 0 goes to -1, which becomes the last
                // index.
                int localPosition = actualList.getPosition();
                localPosition--;
                if (localPosition < 0) {
                    localPosition = actualList.elementList.size()-1;
                }
                TVLog.i(TAG, "Play element " + localPosition);
                actualList.playNextElement(true, "index=" + localPosition);
            }
        }
    }

    /**
     * Returns 0 when no list can be resolved, which looks the same as being on the first element.
     */
    public int getActualElement() {
        if (playList != null) {
            TVPlayList actualList = playList;
            if (playList.elementList.size() == 1 && playList.elementList.get(0) instanceof ELDynamicPlayList) {
                actualList = ((ELDynamicPlayList)playList.elementList.get(0)).dynPlayList;
            }
            if (actualList != null) {
                return actualList.getPosition();
            }
        }
        return 0;
    }

    /**
     * Counts the inner dynamic list's elements when the playlist is a single-element wrapper.
     */
    public int getSize() {
        if (playList != null) {
            TVPlayList actualList = playList;
            if (playList.elementList.size() == 1 && playList.elementList.get(0) instanceof ELDynamicPlayList) {
                actualList = ((ELDynamicPlayList)playList.elementList.get(0)).dynPlayList;
            }
            if (actualList != null) {
                return actualList.elementList.size();
            }
        }
        return 0;
    }

    /**
     * Acts while playing; a call made while a start is running is carried out once it finishes.
     * stopping is set around stopPlayBack so a pending play thread waits for it to finish.
     */
    public void stop() {
        synchronized (playSync) {
            if (starting) {
                stopPending = true;
                return;
            }
        }
        // Read outside the lock: it returns when not playing or when another stop is already in
        // progress.
        if (!playing || stopping) {
            return;
        }
        TVLog.i(TAG, "Entering stop for " + playList.getName());
        // Logs the caller's stack trace on every stop that goes ahead.
        TVLog.i(TAG, TVUtils.getStackTrace());
        synchronized (playSync) {
            stopping = true;
            playing = false;
            // stopPlayBack runs while playSync is held, so a play() call or a finishing play
            // thread waits at its own synchronized block until the stop is done.
            playList.stopPlayBack(false, true);
            stopping = false;
        }
        TVLog.i(TAG, "Exiting stop for " + playList.getName());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TVLog.i(TAG, "[X] Attached to window: " + playList.getName());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        TVLog.i(TAG, "[ ] Detached from window: " + playList.getName());
    }
}
