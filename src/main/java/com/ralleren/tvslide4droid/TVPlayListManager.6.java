package com.ralleren.tvslide4droid;

import android.app.Dialog;
import android.graphics.Color;
import java.util.ArrayList;

public class TVPlayListManager {
    
    private ArrayList<TVPlayList> playLists;
    
    private TVPlayList activeList = null;
    private TVPlayList previousList = null;

    private TVBaseLayout baseLayout = null;
    
    private String localRoot = null;

    // Stuff to handle pseudo loops (Main Controller view returning)
    private LoopCallback loopCallback = null;
    private Boolean hasLooped;
    private Boolean waitingForEnd;
    private String leavingList;
    private boolean inBack;
    
    // Number of the main list actually played
    public int actualPlayedMainListNumber;
    
    // Stuff to avoid wrong re-entrant playActualList while one is already starting
    boolean alreadyStartingActual;


//////////////////// Interfaces ////////////////////
    
    interface LoopCallback {
        void hasLooped();
    }


    public boolean playRecurringList(TVPlayList actualList, long checkStart, long checkStop) {
        boolean ret = false;
            
        if(actualList != null) {
            TVPlayList recurring = getRecurringList(actualList, checkStart, checkStop);
            if(recurring != null) {
                TVLog.i("TVPlayListManager/playRecurringList", "Recurring playlist " + recurring.getName());
                // We modify the main list
                ret = playSpecialListInZone(recurring, -1, true);
            } else {
                TVLog.i("TVPlayListManager/playRecurringList", "No main recurring playlist found");
            
                ELBase next = actualList.getActualElement();
                if((next != null) && (next instanceof ELMultiZone)){
                    ELMultiZone mZone = (ELMultiZone)next;
                    boolean lRet = false;
                    
                    for(int i=0;i<mZone.playLists.length;i++) {
                        recurring = getRecurringList(mZone.playLists[i], checkStart, checkStop);
                        if(recurring != null) {
                            TVLog.i("TVPlayListManager/playRecurringList", "Zone " + i +  " - Recurring playlist " + recurring.getName());
                            ret = playSpecialListInZone(recurring, i, true);
                            if((ret == true) && (i == 0)) lRet = true;
                        }
                    }
                    if(lRet == false) { // Nothing found in first zone...
                        TVLog.i("TVPlayListManager/playRecurringList", "No MZ recurring playlist found");
                    }
                    // Zone replacements never make this method return true. lRet, which records
                    // whether zone 0 accepted a list, only drives the log line above.
                    ret = false;
                } else { // Not a valid MZ
                    TVLog.i("TVPlayListManager/playRecurringList", "Element is not a multizone");
                }
            }
        } else {
            TVLog.w("TVPlayListManager/playRecurringList", "Actual list is null");
        }
        return ret;
    }


    public TVPlayList getList(String listName) {
        int n = getListNumber(listName, false);
        if (n >= 0)
            return playLists.get(n);
        else
            return null;
    }
    
    public TVPlayList getSpecificList(String listName) {
        int n = getSpecificListNumber(listName);
        if (n >= 0)
            return playLists.get(n);
        else
            return null;
    }

    /**
     * -1 means no list is active.
     */
    public int getIndex() {
        if (activeList != null) {
            return activeList.getIndex();
        } else {
            return -1;
        }
    }

    public String getPosition() {
        if (activeList != null) {
            return activeList.getPositionString();
        } else {
            return "";
        }
    }

    public boolean isActive() {
        final long timeoutInMillis = 1000;
        final long sleepInMillis = 100;
        boolean result = false;
        long startTime = System.currentTimeMillis();
        long endTime = startTime;

        // This polls every 100 ms for up to about one second and returns as soon as the active
        // list reports active.
        while (endTime - startTime < timeoutInMillis) {
            result = (activeList != null) && (activeList.isActive());
            if (result == true) {
                break;
            }
            TVUtils.threadSleep(sleepInMillis);
            endTime = System.currentTimeMillis();
        }

        return result;
    }
    public boolean isPlaying() {
        boolean resPlayBack = activeList != null;
        if (resPlayBack) resPlayBack = activeList.isPlaying();
        TVLog.i("TVPlayListManager", "Activelist " + ((activeList == null)? "null" : "playing: " + resPlayBack));
        return resPlayBack;
    }
    
    public void playSpecificList(String listName) {
        playSpecificList(listName, true);
    }
    
    /**
     * Used to start playing a known PlayList (such as IPTV) full screen or not. 
     * @param listName The name of the PlayList to play
     * @param fullscreen true => playlist is using full screen
     */
    public void playSpecificList(String listName, boolean fullscreen) {
        /*
         * Need to stop actual list without reservations
         */
        stopActiveList(false, false);
        
        if (TVUtils.isInWorkingRange()) {
            int n = getSpecificListNumber(listName);
            // An unknown name or an empty list leaves nothing playing, since the active list was
            // already stopped.
            if ((n >= 0) && (playLists.get(n).getSize() > 0)) {
                
                new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    public void onRunOnUIThread() {
                        baseLayout.removeAllViews();
                        if (TVPrefs.debugMode == 1) {
                            TVPrefs.mainActivity.addDebugOverlay();
                        }
                    }
                }).startOnUiAndWait();

                TVLog.i("TVPlayListManager", "Starting existing playlist " + playLists.get(n).getName());
                
                activeList = playLists.get(n);
                if (fullscreen == true) { activeList.setFullScreen(); }
                activeList.setManager(this);
                // Playback restarts from the first element.
                activeList.resetIndex();
                // Do not use previousList as we just changed major list
                activeList.startPlayBack(false);
            }
        }
    }

    public TVPlayList getActiveList() {
        return activeList;
    }
    
    public void setActiveList(TVPlayList plist) {
        activeList = plist;
    }
    
    /**
     * Returns the active playlist.
     * If the playlist is a multizone, only the first zone's playlist is provided.
     */
    public TVPlayList getActiveListMZ() {
        // For a multizone element only the zone 0 list is returned. An empty zone array falls back
        // to the active list.
        TVPlayList pList = activeList;
        if (activeList != null) {
            ELBase actualEl = activeList.getActualElement();  
            if (actualEl instanceof ELMultiZone) {
                ELMultiZone mZone = (ELMultiZone)actualEl;
                if(mZone.playLists.length > 0) {
                    pList = mZone.playLists[0];
                }
            }
        }

        return pList;
    }
    
    /**
     * 
     * @param minMatch: minimum number of matches to return a list
     */
    public TVPlayList getSynchedPlaylist(int minMatch, TVPlayList plist) {
        if(plist != null) {
            int nbGroups = 0;
            
            // The list's own sync group counts as the first match.
            if (plist.getSyncGroup() != null) { // The list itself counts as a first match
                if (minMatch <= 0) return plist;
                nbGroups++;
            }

            ELBase actualEl = plist.getActualElement();
            
            if (actualEl instanceof ELMultiZone) { // Browse zones
                ELMultiZone mZone = (ELMultiZone)actualEl;
                for (int i=0; i<mZone.playLists.length; i++) {
                    if(mZone.playLists[i] != null) {
                        // The recursion uses the same minMatch, but the zone list itself is
                        // returned, not the nested list that matched.
                        if(getSynchedPlaylist(minMatch, mZone.playLists[i]) != null) {
                            if (nbGroups >= minMatch) {
                                return mZone.playLists[i];
                            } else {
                                nbGroups++;
                            }
                        }
                    }
                }
            }
            
            if(actualEl instanceof ELDynamicPlayList) {
                ELDynamicPlayList dynPlayList = (ELDynamicPlayList)actualEl;
                if((dynPlayList.dynPlayList.getSyncGroup() != null)) {
                    return dynPlayList.dynPlayList;
                }
            }
            
            ELBase interactEl = plist.getInteractiveOverlay();
            if ((interactEl instanceof ELOverlayMedia) && ((ELOverlayMedia) interactEl).overlayList != null) {
                if (((ELOverlayMedia)interactEl).overlayList.getSyncGroup() != null) {
                    if (nbGroups >= minMatch) {
                        return ((ELOverlayMedia)interactEl).overlayList;
                    }
                 }
            }
        }
        
        return null;
    }
    
    public TVPlayList getPlayListById(long id) {
        TVPlayList plist = null;
        // A negative id never matches and returns null.
        if (id >= 0) {
            for (int i = 0; i < playLists.size(); i++) {
                TVPlayList pl = playLists.get(i);
                if (pl.getUniqueID() == id) {
                    plist = pl;
                    break;
                }
            }
        }
        return plist;
    }
    
    public TVPlayList getSynchedPlaylist(int minMatch) {
        return getSynchedPlaylist(minMatch, activeList);
    }

    
    public boolean isSyncMaster() {
        // With no synced playlist, this player counts as master and as a single player.
        boolean ret = true; // No sync group always means a master
        TVPlayList pList = getSynchedPlaylist(0);
        if(pList != null) {
            ret = pList.isSyncMaster();
        }
        return ret;
    }

    /**
     * <P>getNbSyncPlayer() returns the number of players that have registered on the master (1 if there is no synched playlist).
     */
    public int getNbSyncPlayer() {
        int ret = 1;
        TVPlayList pList = getSynchedPlaylist(0);
        if (pList != null) {
            ret = pList.getNbSyncPlayer();
        }
        return ret;
    }

    /**
     *  <P>This is the total number of players in the loop (1 if there is no synched playlist).
     */
    public int getTotalSyncPlayers() {
        int ret = 1;
        TVPlayList pList = getSynchedPlaylist(0);
        if (pList != null) {
            ret = pList.getTotalSyncPlayers();
        }
        return ret;
    }

    private String addSyncGroup(String current, String add) {
        String ret = current;
        if (ret.isEmpty() == false) {
            ret = ret + ", ";
        }
        ret = ret + add;
        
        return ret;
    }

    public String getSyncGroups(TVPlayList plist) {
        String ret = "";
        if (plist != null) {
            
            if (plist.getSyncGroup() != null) {
                int nbSlaves = plist.getTotalSyncPlayers();
                // Each entry reads "group (MASTER - n)" with the total player count, or "group
                // (SLAVE)". Entries at one level are joined with ", " and nested lists with a
                // newline.
                ret = addSyncGroup(ret, plist.getSyncGroup()+" ("+(plist.isSyncMaster() ? "MASTER - "+nbSlaves : "SLAVE")+")");
            }

            ELBase actualEl = plist.getActualElement();
            
            if (actualEl instanceof ELMultiZone) { // Browse zones
                ELMultiZone mZone = (ELMultiZone)actualEl;
                for (int i=0; i<mZone.playLists.length; i++) {
                    if(mZone.playLists[i] != null) {
                        ret = ret + (ret.isEmpty() ? "" : "\n") + getSyncGroups(mZone.playLists[i]);
                    }
                }
            }
            
            if(actualEl instanceof ELDynamicPlayList) {
                ELDynamicPlayList dynPlayList = (ELDynamicPlayList)actualEl;
                ret = ret + (ret.isEmpty() ? "" : "\n") + getSyncGroups(dynPlayList.dynPlayList);
            }
            
            ELBase interactEl = plist.getInteractiveOverlay();
            if ((interactEl instanceof ELOverlayMedia) && ((ELOverlayMedia) interactEl).overlayList != null) {
                ret = ret + (ret.isEmpty() ? "" : "\n") + getSyncGroups(((ELOverlayMedia)interactEl).overlayList);
            }
        }
        
        return ret;
    }
    
    public String getSyncGroups() {
        String ret = getSyncGroups(activeList);
        // An empty result is turned into null, so callers only need a null test.
        if (ret.isEmpty() == true) {
            ret = null;
        }
        return ret;
    }
    
    public String getSyncGroup() {
        TVPlayList pList = getSynchedPlaylist(0);
        if(pList != null) {
            return pList.getSyncGroup();
        }
        return null;
    }
    
    /**
    * @param special playlist
    * @param specZone destination zone (-1 for fullscreen)
    * @param stopNow passed on to the playlist when it starts
    */
    public boolean playSpecialListInZone(TVPlayList special, int specZone, boolean stopNow) {
        return playSpecialListInZone(special, specZone, stopNow, 0);
    }

   
    public boolean playSpecialListInZone(TVPlayList special, int specZone, boolean stopNow, long checkStart) {
        TVPlayList backList = null;
        int mlistnum = getActualListNumber(true);
        if (mlistnum >= 0) backList = playLists.get(mlistnum); 
        
        // Nothing is played unless a main list exists (getActualListNumber(true) >= 0), a list is
        // active and the special list is not empty.
        if(special != null && activeList != null && backList != null && special.getSize() > 0) {
            if(TVUtils.isInWorkingRange()) {
                boolean isMZ = false;
                if(activeList != null) {
                    if(activeList.getActualElement() instanceof ELMultiZone) {
                        isMZ = true;
                    }
                }
                // A zone is used for specZone > 0, and for zone 0 only when the active element is
                // a multizone. For example, -1 goes full screen, 0 on a plain list goes full
                // screen, 0 on a multizone replaces zone 0, and 2 replaces zone 2.
                if((specZone >= 0) && (specZone != 0 || isMZ == true)) { // Going into a MZ or changing a zone of the main MZ
                    TVLog.i("TVPlayListManager/playSpecialListInZone", "Trying to play " + special.getName() + " in zone " + specZone);
                    if(activeList != null) {
                        if(special.getSize() > 0) {
                            return activeList.changeZonePlaylist(special, specZone, stopNow);
                        }
                    }
                } else { // Going full screen
                    TVLog.i("TVPlayListManager/playSpecialListInZone", "Trying to play " + special.getName() + " fullscreen");

                    // Remember the list to go back to, unless the active list is the main one
                    if (activeList != backList) {
                        previousList = activeList;
                    }
                    // Common part for all PlayLists
                    /*
                     * Need to stop actual list
                     */
                    TVLog.i("TVPlayListManager/playSpecialListInZone", "Stopping actual list");
                    // This must come before activeList is assigned, because stopActiveList always
                    // ends by setting activeList to null and would discard the new list.
                    stopActiveList(false, true);
                    
                    activeList = special;
                    activeList.setFullScreen();
                    activeList.setManager(this);
                    activeList.resetIndex();
                    // The special list keeps a link to the main list it interrupted.
                    activeList.setPreviousList(backList); 

                    TVLog.i("TVPlayListManager/playSpecialListInZone", "Starting new list");
                    activeList.startPlayBack(stopNow, checkStart);
                }
            }
        }
        TVLog.i("TVPlayListManager/playSpecialListInZone", "Done!");
        
        // The full screen path always reports false. Only changeZonePlaylist can make this method
        // return true.
        return false;
    }

    
    public void restoreOriginalListInZone(int specZone) {
        if(specZone >= 0) {
            activeList.restoreZonePlaylist(specZone);
        } else {
            // A negative zone replays the main list with restart set, which halts players and
            // servers.
            playActualList(true);
        }
    }
    
    public void checkPeriodicElements() {
        if(activeList != null) {
            activeList.checkPeriodicElements();
        }
    }
    
    
    public void playActualList(boolean restart) {
        playActualList(restart, true);
    }


    public void playActualList(boolean restart, boolean mainList) {
        // This guards against a second start while one is in progress. The flag is cleared at the
        // end on every path.
        if (alreadyStartingActual == false) {
            alreadyStartingActual = true;
            /*
             * Need to stop actual list without waiting for the end of its cycle
             */
            stopActiveList(false, restart);
            
            if (TVUtils.isInWorkingRange()) {
                TVLog.i("TVPlayListManager/playActualList", "In Working Range");
                int n = getActualListNumber(mainList);
                TVLog.i("TVPlayListManager/playActualList", "List number " + n + "/" + playLists.size());

                if ((n >= 0) && (n < playLists.size())) {
                    TVPlayList newList = playLists.get(n);
                    TVLog.i("TVPlayListManager/playActualList", "List " + newList.getName() + " size " + newList.getSize());
                    if (newList.getSize() > 0) {
                        // Common part for all PlayLists
                        TVLog.i("TVPlayListManager/playActualList", "Initializing screen for playback");
                        
                        /*
                         * Need to re-enable screen
                         */
                        TVPrefs.mainActivity.setScreenOn(true);

                        // The layout is cleared on the UI thread, and this waits, so old views are
                        // gone before the new list starts adding its own.
                        new BlockingOnUIRunnable (TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                            public void onRunOnUIThread() {
                                baseLayout.removeAllViews();
                                // Need to remove frames
                                TVPrefs.mainActivity.baseLayout.setBackgroundColor(Color.argb(0, 0, 0, 0)); // Transparent
                                if(TVPrefs.debugMode == 1) {
                                    TVPrefs.mainActivity.addDebugOverlay();
                                }
                            }
                        }).startOnUiAndWait();
                        
                        activeList = newList;
                        TVLog.i("TVPlayListManager/playActualList", "Starting existing playlist " + newList.getName());
                        // actualPlayedMainListNumber changes only when a main list is started.
                        if (mainList == true) actualPlayedMainListNumber = n;
                        else {
                            // For a non-main start, the list from getActualListNumber(false)
                            // becomes the one to return to.
                            int mlistnum = getActualListNumber(false); // Will be back to main list: set it as previous one
                            if (mlistnum >= 0) {
                                newList.setPreviousList(playLists.get(mlistnum));
                            }
                        }
                        activeList.setManager(this);
                        activeList.resetIndex();
                        activeList.startPlayBack(false);
                    } else { 
                        TVLog.i("TVPlayListManager/playActualList", "No valid timeblock right now");
                        // The screen is switched off when the selected list has no elements, as it
                        // is for an out-of-range number.
                        TVPrefs.mainActivity.setScreenOn(false);
                    }
                } else {
                    TVLog.w("TVPlayListManager/playActualList", "Playlist number out of range");
                    // Need to turn off screen
                    TVPrefs.mainActivity.setScreenOn(false);
                }
            } else {
                // Outside the working range the active list has already been stopped and nothing
                // replaces it.
                TVLog.i("TVPlayListManager/playActualList", "Not in working range");
            }
        } else {
            TVLog.i("TVPlayListManager/playActualList", "Already starting actual list");
        }
        alreadyStartingActual = false;
    }
    
    
    public void playIPTV(ELCommand command, int firstIndex) {
        
        TVPlayList plist = getSpecificList(".IPTV");
        
        if ((plist != null) && (plist.elementList.size() > 0)) {
            ELBase el = plist.elementList.get(0);
            ELBase ovRef = null;
            ELMultiStream mStream;

            if(command != null) {
                // If first element is already a menu, replace it
                if (el instanceof ELOverlayMedia) {
                    // An overlay menu is kept only at index 0, so it is removed before the new one
                    // is inserted there, in front of the stream element.
                    plist.elementList.remove(0);
                }
                el = plist.elementList.get(0);
                if (command.playList != null) {
                    // The TVTComP2 parameter is in seconds, with a default of 30, giving 30000 ms.
                    long ovTime = command.getIntParameter("TVTComP2", 30) * 1000L;
                    ELOverlayMedia menu = new ELOverlayMedia(TVPrefs.localRoot, command.playList.getName(), "menu", command.playList, ovTime);
                    menu.setParentElement(el);
                    plist.elementList.add(0, menu);
                    ovRef = menu;
                }
            } else { // Otherwise reuse existing list and element
                // Without a command, the existing menu at index 0 and the stream at index 1 are
                // reused.
                if (el instanceof ELOverlayMedia) {
                    ovRef = el;
                    if (plist.elementList.size() > 1) {
                        el = plist.elementList.get(1);
                    } 
                } 
            }
            if(el instanceof ELMultiStream) {
                mStream = (ELMultiStream)el;
                if (ovRef != null) {
                    TVLog.i("TVPlayListManager/playIPTV", "IPTV Overlay: " + (command != null ? command.playList.getName() : "reusing current"));
                    mStream.setOverlayMedia((ELOverlayMedia)ovRef);
                }

                mStream.changeActualChannel(firstIndex);
                
            }
            TVLog.i("TVPlayListManager/playIPTV", "playIPTV: " + plist.getName() + " size " + plist.elementList.size());       
        } 
        
        // We'll launch this in the background as stopping of previous playlist can take time
        Runnable iptvThread = new Runnable() {
            public void run() {
                TVKeyManager.clearKeyActions();
                TVKeyManager.enableKeyManager(false);
                playSpecificList(".IPTV");
            }
        };
        new Thread(iptvThread).start();
    }
    
    
    public boolean isWaitingForEnd() {
        return waitingForEnd;
    }
     
    
    public void resetHasLooped() {
        synchronized(hasLooped) {
            hasLooped = false;
        }
    }

    
    public void setLoopCallback(LoopCallback loopCallback) {
        this.loopCallback = loopCallback;
    }

    
    public void loopCallback() {
        TVLog.i("TVPlayListManager", "Main controller view has just looped");
        // This is the callback we get when the main controller view has just looped.
        synchronized(hasLooped) { // We lock the flag
            hasLooped = true;
        }
        // The registered callback is called outside the lock
        if (loopCallback != null) {
            // The registered callback runs after hasLooped is set, outside the lock.
            loopCallback.hasLooped();
        }
    }   


    /**
     * stopActiveList()
     * @param waitForEnd	return only when actual playlist is done cycling
     * @param haltPlayers	also clear key actions and stop the UDP and HTTP servers
     */
    public synchronized void stopActiveList(boolean waitForEnd, boolean haltPlayers) {

        // Presentation is stopped on every call, even when no list is active.
        stopPresentation();
        
        if (haltPlayers == true) {
            TVKeyManager.clearKeyActions();
            TVKeyManager.enableKeyManager(false);
            TVPrefs.mainActivity.stopUDPU();
            TVPrefs.mainActivity.stopHTTPD();        	 
        }
        
        if (activeList != null) {
            if (waitForEnd == true) {
                TVLog.i("TVPlayListManager", "StopActiveList: Will wait for end of cycle to stop playback");
                
                TVUtils.setInfoService("Waiting for the end of the current cycle");
                activeList.setStopNextLoop();
                resetHasLooped(); // Reset the flag

                // The loop below only ends when loopCallback sets hasLooped or the application is
                // quitting. loopCallback is not synchronized, so it can still run while this
                // synchronized method holds the manager's lock.
                waitingForEnd = true;
                while((hasLooped != true) && (TVUtils.isQuitting != true)) {
                    try { Thread.sleep(100);} catch(Throwable t){};
                }
                waitingForEnd = false;
                
                TVUtils.clearInfoService();
            }
            activeList.stopPlayBack(false);
        }
        // activeList is null after this call whether or not a list was active.
        activeList = null;
        
        TVUtils.closeAllDialogs();
        TVFontCollection.freeTypeFaces();
        TVLog.i("TVPlayListManager", "Playback stopped");
        
    }

    
    public void playStatusList(TVPlayList playList) {
        TVLog.i("TVPlayListManager", "playStatusList: " + playList.getName());

        resetHasLooped(); // Reset the flag

        playList.setManager(this);
        playList.resetIndex();
        playList.startPlayBack(true);

        // This blocks the calling thread until loopCallback is called. Unlike stopActiveList, it
        // does not check TVUtils.isQuitting. activeList is left unchanged.
        while(hasLooped != true) {
            try { Thread.sleep(100);} catch(Throwable t){};
        }

        playList.stopPlayBack(false);
        TVLog.i("TVPlayListManager", "playStatusList finished");
    }
    
    public boolean backToPreviousList() {
        // previousList is cleared after use, so only one step back is remembered.
        if (previousList != null) {
            TVLog.i("TVPlayListManager", "Back to previous PlayList");
            boolean ret = playSpecialListInZone(previousList, -1, false);
            previousList = null;
            return ret;
        } else {
            // With no previous list, an open top dialog is closed first, and only then is the main
            // list restored.
            Dialog top = TVUtils.getTopMostDialog(); 
            if ((top != null) && (top.isShowing() == true))  {
                TVUtils.removeDialog(top);
                return true;
            } else {
                return backToMainList();
            }
        }
    }
    
    public boolean backToMainList() {
        boolean ret = false;

        // inBack stops re-entry while this method is running.
        if (!inBack) {
            inBack = true;
            TVLog.i("TVPlayListManager", "Entering backToMainList()");
            String leaving = "";
            String current = "";

            int n = getActualListNumber(true);
            if (n >= 0) leaving = getName(n);

            // leavingList holds the list being left until the background thread has restarted the
            // main list, so a repeated call for the same list does nothing.
            if ((!leaving.equals("")) && (!leaving.equals(leavingList))) {
                current = getCurrentPlayListName();
                // The main list is replayed only when the current playlist is not already the main
                // one.
                if ((!current.equals("")) && (!leaving.equals(current))) {
                    leavingList = leaving;

                    Runnable backThread = new Runnable() {
                        public void run() {
                            TVLog.i("TVPlayListManager", "backToMainList: going back to main PlayList");
                            TVPrefs.mainActivity.baseListManager.playActualList(false);
                            leavingList = "";
                        }
                    };
                    new Thread(backThread).start();

                    ret = true;
                    if (ret) previousList = null;
                    inBack = false;
                }
            }
            
            if (!ret) {
                TVLog.i("TVPlayListManager", "backToMainList returns false: " + leaving + " - " + current + " - " + leavingList);
                inBack = false;
            }
        }
        
        // As a fallback, closing an open top dialog also counts as a successful back action.
        if (!ret) {
            Dialog top = TVUtils.getTopMostDialog(); 
            if ((top != null) && (top.isShowing() == true))  {
                TVUtils.removeDialog(top);
                ret = true;
            }
        }
        
        return ret;
    }
}
