package com.ralleren.tvslide4droid;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * A Playlist class, that contains a list
 * of Medias (ELBase), and only plays the Controller
 * ones, thus serving as master clock for the other
 * non-controller ones.
 */

public class TVPlayList {
    /**
     * Callback interface called when the playlist loops
     */
    public interface Callback {
        /**
         * Called by loopCallback when a non-forced scan wraps back to index 0; when a callback is
         * set, the manager's loopCallback is not called.
         */
        public void hasLooped();
    }

    private static final  String   TAG="TVPlayList";
    /**
     * Counter shared by all instances, read and incremented by each constructor to give
     * listNumber.
     */
    private static        int      nextNumber=0;
    /**
     * String identifying the playList in logs etc
     */
    private String name;
    /**
     * Number identifying the playList, to create
     * the layout
     */
    private int    listNumber=0;

    /**
     * All elements in play order; playNextElement walks it with index, bounded by getNumberToPlay,
     * and randomizePlayList reorders it in place. It is public, and setMZEndOwner and
     * hasControlElement read the zone lists' elementList directly.
     */
    public LinkedList<ELBase>   elementList=new LinkedList<ELBase>();

    // Base layout where we will insert the TVLayout with the playList
    private TVBaseLayout   baseLayout;
    // Actual layout containing the playList
    private TVLayout       myLayout;
    // Commands come with a database ID
    private String         databaseID=null;
    // Actual view for the playList
    private View           actualElementView=null;
    // Index inside elementList
    private int            index=0;
    // Index of last element played
    private int            playedIndex=0;
    // Number of elements selected to be played in this playlist
    private int            numberToPlay=-1;
    // Main playlist manager
    private TVPlayListManager rootManager=null;
    // To support zones in list
    private TVPlayListManager manager=null;
    // Previous playlist running in this multizone (callback)
    private TVPlayList previousList=null;

    /**
     * Start of day of the time block, in seconds
     */
    private long startOfDay=0;

    /**
     * Start time of the time block, in seconds of day
     */
    private long startTime=0;

    /**
     * End time of the time block, in seconds of day
     */
    private long endTime=0;

    /**
     * Date the list was last started
     */
    private Date lastPlayed=null;

    /**
     * Start and end list names are only stored and returned by their accessors here.
     */
    private String startList=null;
    private String endList=null;
    /**
     * Zone number given by setZone (changeZonePlaylist passes the replaced zone); when a temporary
     * zone list with stopNextLoop wraps, playNextElement hands it to
     * rootManager.restoreOriginalListInZone. Stays -1 until set.
     */
    private int listZone=-1;
    // Background color of the layout
    private int backgroundColor=0;

    // Do we loop this one ?
    private boolean cycle=true;
    // Flag doing the actual running of the list
    private boolean playing=false;
    // Active when playing or paused
    private boolean active=false;
    // Flag when we are currently doing startPlayBack/clearPage/loopCallback/playNextElement...
    private boolean inPlayNext=false;
    // Stop playback at the next loop
    private boolean stopNextLoop=false;
    // Are we paused ? (not used)
    private boolean paused=false;
    // Synchronised clock flag
    public boolean hasSync=false;
    /**
     * Playlist has dynamic content
     */
    public boolean isDynamic=false;
    /**
     * Playlist is interactive
     */
    public boolean isInteractive=false;
    /**
     * Forced transition family (from TVTransitions)
     */
    private String forcedTransition=null;
    // Transition for this cycle
    private String transitionFamily=null;
    // Non-controller elements currently displayed
    private LinkedList<ELBase>  playList=new LinkedList<ELBase>();
    // Our own list of current views
    private LinkedList<View>    displayList=new LinkedList<View>();
    // Current ELBase playing
    private ELBase              actualElement=null;
    /**
     * Controller that was current before actualElement was last replaced; clearDisplayList stops
     * it when it is a multizone and then forgets it.
     */
    private ELBase              oldActualElement=null;

    // The dialog this playlist should be displayed on (if any)
    private Dialog    myDialog=null;

    /**
     * Unique long identifier, updated at playlist creation: the elapsedRealtime, or one more than the
     * last one given when lists are created within the same millisecond
     */
    private long uniqueID=newUniqueID();
    /**
     * Last identifier handed out, shared by all lists and updated only inside the synchronized
     * newUniqueID.
     */
    private static long lastUniqueID;

    private static synchronized long newUniqueID()
    {
        // Takes the larger of the elapsed-realtime clock and the previous value plus one, so
        // identifiers strictly increase: two lists created at elapsed 5000 ms get 5000 and 5001,
        // and one created at 5003 gets 5003.
        lastUniqueID=Math.max(lastUniqueID+1,SystemClock.elapsedRealtime());
        return(lastUniqueID);
    }

    /**
     * Builds the list's own full-screen TVLayout but leaves it unattached; startPlayBack adds it
     * to layout later. TVPrefs.mainActivity must already exist, as its baseListManager becomes
     * rootManager.
     */
    TVPlayList(String name, TVBaseLayout layout,boolean isInteractive)
    {
    	super();
        this.name=name;
        listNumber=nextNumber++;
        // Only listNumber is reset, not the counter, so once 1000 lists exist every further list
        // gets listNumber 0.
        if (listNumber>=1000)listNumber=0;

        rootManager=TVPrefs.mainActivity.baseListManager;

        baseLayout=layout;
        myLayout=new TVLayout(TVUtils.getMainContext(),this);
        TVBaseLayout.LayoutParams params= new TVBaseLayout.LayoutParams
                (TVBaseLayout.LayoutParams.MATCH_PARENT,TVBaseLayout.LayoutParams.MATCH_PARENT);
        myLayout.setLayoutParams(params);
        myLayout.setContentDescription("Layout of "+this.name);
        myLayout.setName(name);
        index=0;
        playing=false;
        active=false;
        inPlayNext=false;
        setFullScreen();

        // Only the ACTION_DOWN part of a touch is handled: a layout carrying a key forwards it to
        // TVKeyManager and consumes the touch when keyPressed returns true; otherwise false lets
        // the touch reach other handlers.
        myLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked()==MotionEvent.ACTION_DOWN) {
                    TVLayout tl=(TVLayout)v;
                    if (tl.name!=null)
                        TVLog.i(TAG, "Touched layout "+tl.name+" key "+tl.key);
                    if (tl.key!=null)
                        return(TVKeyManager.keyPressed(tl.key,true));
                }
                return(false);
            }
        });
    }
    /****** Synchro ********/
    // Sync by element index instead of element name
    private boolean syncUseIndex=false;

    /**
     * When set, playNextElement reads "index=N" names from the sync master as positions and a
     * master sends positions instead of element names; SYNCCOMMAND and WEBSOCKETSYNC commands
     * overwrite it.
     */
    public void setSyncUseIndex(boolean useIndex)
    {
        syncUseIndex=useIndex;
    }

    public boolean backOnClick=false;
    /**
     * Setter for backOnClick
     */
    public void setBackOnClick(boolean on)
    {
        backOnClick=on;
    }
    // Callback when cycle is finished
    Callback callback=null;
    // Link to the overlay currently on the interactive list
    ELBase    interactiveOverlay=null;
    // Link to the aircast overlay
    ELAircast aircast=null;

    public void setCallBack(Callback call)
    {
        callback=call;
    }

    /**
     * Equality is by uniqueID alone: a list equals another only when setUniqueID gave it the
     * other's identifier.
     */
    @Override
    public boolean equals(Object to)
    {
        if (to instanceof TVPlayList) {
            TVPlayList tpl = (TVPlayList)to;
            return (tpl.uniqueID == uniqueID);
        }
        else return(false);
    }

    /**
     * Fixed reference size of 1920x1080, independent of the real display and of the list's own w
     * and h.
     */
    public Point getDesignedSize()
    {
        Point point=new Point();
        point.x=1920;
        point.y=1080;
        return(point);
    }

    public void setDatabaseID(String id)
    {
        databaseID=id;
    }

    public String getDatabaseID()
    {
        return(databaseID);
    }

    public void setSync()
    {
        TVLog.i(TAG,"List "+this.getName()+" is synchronized");
        hasSync=true;
    }

    /**
     * A list counts as synchronized when setSync was called or while it belongs to a websocket
     * group, from onConnect until the group name is cleared again.
     */
    public boolean hasSync()
    {
        if (syncGroupName!=null) return(true);
        return hasSync;
    }

    public long getSyncWaitDelay()
    {
        return(syncWaitDelay);
    }

    /**
     * An empty family is stored as null, which means no transition. Both the forced family, copied
     * back by every start, resume and restart, and the family for the current cycle are set;
     * TRANSITIONS commands change only the latter.
     */
    public void setTransitionFamily(String family)
    {
        if (family.isEmpty())family=null;
        TVLog.i("TVPlayList","setTransitionFamily "+family);
        forcedTransition=family;
        transitionFamily=family;
    }

    /**
     * A positive number limits playback to the first numberToPlay elements (see getNumberToPlay);
     * zero or a negative number plays them all.
     */
    public void setNumberToPlay(int number)
    {
        numberToPlay=number;
    }

    /**
     * Changing the identifier also changes equality with other lists and the identifier sent to
     * the sync server; startSynchro registers with whatever value is current then.
     */
    public void setUniqueID(long uid)
    {
        uniqueID=uid;
    }

    public long getUniqueID() { return(uniqueID); }

    public void setCycle(boolean isCycle)
    {
        cycle=isCycle;
    }

    public boolean getCycle()
    {
        return cycle;
    }

    public boolean getPlaying()
    {
        return(playing);
    }

    /**
     * Unlike getPlaying, also needs a current controller, so it is false between startPlayBack and
     * the first page and after stopPlayBack.
     */
    public boolean isPlaying()
    {
        return((playing)&&(actualElement!=null));
    }

    public boolean isActive()
    {
        // Set by startPlayBack and cleared only by stopPlayBack, so it stays true while
        // pausePlayBack or stopPage have cleared playing.
        return(active);
    }

    public Date getLastPlayed()
    {
        return(lastPlayed);
    }

    public boolean hasPlayedToday()
    {
        // Compares calendar day, month and year of lastPlayed with now; false when never played.
        // lastPlayed is set by every start, resume and restart, and by checkOneShotPlayToday.
        if (lastPlayed!=null) {
            Calendar now = MyCalendar.getInstance();
            Calendar last= MyCalendar.getInstance();

            now.setTime(new MyDate());
            last.setTime(lastPlayed);

            if ((last.get(Calendar.DAY_OF_MONTH)==now.get(Calendar.DAY_OF_MONTH))&&
                (last.get(Calendar.MONTH)==now.get(Calendar.MONTH))&&
                (last.get(Calendar.YEAR)==now.get(Calendar.YEAR)))
                return(true);
        }
        return(false);
    }

    public void setStartOfDay(long hour,long minute)
    {
        // Seconds since midnight: 7 h 30 min gives 27000.
        startOfDay=hour*3600+minute*60;
    }

    public void setStartOfDay(long secs)
    {
        startOfDay=secs;
    }

    public long getStartOfDay()
    {
        return(startOfDay);
    }

    public void setStartTime(long hour,long minute)
    {
        // Stored as seconds of day, from which getStartHour, getStartMinute and getFormattedStart
        // derive: 12 h 35 min gives 45300, read back as 12, 35 and "12:35".
        startTime=hour*3600+minute*60;
    }

    public void setStartTime(long secs)
    {
        startTime=secs;
    }

    public long getStartTime()
    {
        return(startTime);
    }

    public long getStartHour()
    {
        // Whole hours of startTime; a value past one day is not wrapped, so 90000 s gives 25.
        return((startTime)/3600);
    }

    public long getStartMinute()
    {
        return((startTime%3600)/60);
    }

    public void setEndTime(long hour,long minute)
    {
        // Same seconds-of-day form as startTime: 23 h 59 min gives 86340, formatted as "23:59".
        endTime=hour*3600+minute*60;
    }

    public void setEndTime(long secs)
    {
        endTime=secs;
    }

    public long getEndTime()
    {
        return(endTime);
    }

    public long getEndHour()
    {
        return((endTime)/3600);
    }

    public long getEndMinute()
    {
        return((endTime%3600)/60);
    }

    public String getFormattedStart()
    {
        // Two-digit hours and minutes: 27000 s gives "07:30".
        return (String.format("%02d:%02d",getStartHour(),getStartMinute()));
    }

    public String getFormattedEnd()
    {
        return (String.format("%02d:%02d",getEndHour(),getEndMinute()));
    }

    public void setKey(String k)
    {
        TVLog.i(TAG,"List "+name+" setKey to "+k);
        // The key is kept on the layout; the constructor's touch listener passes it to
        // TVKeyManager when the layout is touched.
        myLayout.setKey(k);
    }

    public void setManager(TVPlayListManager manager)
    {
        this.manager=manager;
    }

    public void setZone(int zone)
    {
        listZone=zone;
    }

    public void setPreviousList(TVPlayList p)
    {
        // A set previous list marks this one as a temporary zone replacement: when it wraps with
        // stopNextLoop, playNextElement asks rootManager to put the zone's original list back
        // instead of calling loopCallback.
        previousList=p;
    }

    public void setStartList(String start)
    {
        startList=start;
    }

    public String getStartList()
    {
        return(startList);
    }

    public void setEndList(String end)
    {
        endList=end;
    }

    public String getEndList()
    {
        return(endList);
    }

    public void setStopNextLoop()
    {
        // Makes playNextElement stop the list the next time it wraps to index 0; the flag is
        // cleared when used, and start, resume and PLAYLISTLOOP commands overwrite it.
        stopNextLoop=true;
    }

    public TVPlayListManager getManager()
    {
        return(manager);
    }

    public ELAircast getAircast()
    {
        return(aircast);
    }

    /**
     * Only lists that do not loop are marked, and lastPlayed is set to now when the block started
     * earlier today (start time in seconds of the day). Looping lists are only logged.
     */
    public void checkOneShotPlayToday()
    {
        if (!getCycle()) {
            // Example: a block starting at 10:00 has startTime 36000; at 11:00 the second of day
            // is 39600, which is larger, so the block counts as played today.
            if (TVUtils.getMSInDay()/1000>getStartTime()) {
                TVLog.i(TAG, "One shot " + getName() + " time block " + getStartHour() + ":" + getStartMinute() + " is in the past");
                lastPlayed=new MyDate();
            } else
               TVLog.i(TAG, "One shot " + getName() + " time block " + getStartHour() + ":" + getStartMinute() + " is in the future");
        } else {
            TVLog.i(TAG, "Looping " + getName() + " time block " + getStartHour() + ":" + getStartMinute());
        }
    }

    /**
     * Position and size in pixels of this list's layout in its parent, set by setFullScreen and
     * setPosition; changeZonePlaylist copies them onto a replacement zone list.
     */
    public int x;
    public int y;
    public int w;
    public int h;

    public void setFullScreen()
    {
        // Puts the position at 0,0 and the size fields to the real display size, while the layout
        // parameters stay MATCH_PARENT; unlike setPosition, they are applied on the calling
        // thread.
        x=0;
        y=0;
        Point size=TVUtils.getRealDisplaySize();
        w=size.x;
        h=size.y;
        TVBaseLayout.LayoutParams lParams = new TVBaseLayout.LayoutParams
                (TVBaseLayout.LayoutParams.MATCH_PARENT, TVBaseLayout.LayoutParams.MATCH_PARENT);
        lParams.leftMargin = x;
        lParams.topMargin = y;
        myLayout.setLayoutParams(lParams);
    }

    public void setBackgroundColor(int color)
    {
        // Only stored; playNextElement paints the layout with it on each forced start. BGCOLOR
        // commands paint the layout without changing this value.
        backgroundColor=color;
    }

    /**
     * Returns the biggest size of all displayed ELDesigns in this list
     */
    public Point getContentSize()
    {
        // Width and height are maximised separately, so designs of 1920x200 and 800x1080 give
        // 1920x1080; elements not displayed are left out, and 0x0 is returned when none applies.
        int width=0,height=0,i;
        Point size;

        for (i=0;i<elementList.size();i++) {
            ELBase el=elementList.get(i);
            if (el.isDisplayed) {
                TVLog.i("TVPlayList/getContentSize", "Element " + i + " (" + TVUtils.getClassEnd(el.getClass().toString()) + ") is displayed");
                if (el instanceof ELDesign) {
                    size = ((ELDesign) el).getResolution();
                    if (size != null) {
                        TVLog.i("TVPlayList/getContentSize", "Content size for element " + i + " " + size.x + "x" + size.y);
                        width = Math.max(width, size.x);
                        height = Math.max(height, size.y);
                    } else TVLog.w("TVPlayList/getContentSize", "Design has no xmlDesign !");
                }
            }
        }
        Point re=new Point();
        re.x=width;
        re.y=height;
        return(re);
    }

    public void setToContentSize()
    {
        // Unlike getContentSize, counts every ELDesign, displayed or not. With a positive size the
        // list keeps its x and y and takes that size; when either side stays 0 it falls back to
        // the real display size at 0,0.
        int width=0,height=0,i;
        Point size;

        for (i=0;i<elementList.size();i++) {
            ELBase el=elementList.get(i);
            if (el instanceof ELDesign) {
                size = ((ELDesign) el).getResolution();
                if (size!=null) {
                    TVLog.i("TVPlayList/setToContentSize", "To content size: element " + i + " " + size.x + "x" + size.y);
                    width = Math.max(width, size.x);
                    height = Math.max(height, size.y);
                } else TVLog.w("TVPlayList/setToContentSize", "Element " + el.getName() + " has no resolution set");
            }
        }

        TVLog.i("TVPlayList/setToContentSize","To content size: "+width+"x"+height);
        if ((width>0)&&(height>0)) setPosition(x,y,width,height);
        else {
            size=TVUtils.getRealDisplaySize();
            setPosition(0,0,size.x,size.y);
        }
    }

    public void setContentToSize(Point size,int stretchMode)
    {
        int i;

        // Pushes one resolution and stretch mode into every ELDesign; other element kinds are left
        // as they are.
        for (i=0;i<elementList.size();i++) {
            ELBase el=elementList.get(i);
            if (el instanceof ELDesign)
                ((ELDesign) el).setResolution(size.x,size.y,stretchMode);
        }
    }

    public Point getFirstDesignSize()
    {
        // Returns the first ELDesign's resolution as it is, which may be null, and the physical
        // display size only when the list holds no ELDesign.
        Point size=TVUtils.getPhysicalDisplaySize();

        for (int i=0;i<elementList.size();i++) {
            ELBase el=elementList.get(i);
            if (el instanceof ELDesign) {
                size = ((ELDesign) el).getResolution();
                break;
            }
        }
        return(size);
    }

    public void setPosition(int x,int y)
    {
        // Moves the layout without resizing it: the current layout params are changed on the UI
        // thread and the call blocks until that is done; w and h stay unchanged.
        this.x=x;
        this.y=y;
        (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                TVBaseLayout.LayoutParams lParams=(TVBaseLayout.LayoutParams)myLayout.getLayoutParams();
                lParams.leftMargin=TVPlayList.this.x;
                lParams.topMargin=TVPlayList.this.y;
                myLayout.setLayoutParams(lParams);
            }
        })).startOnUiAndWait();
    }

    public void setPosition(int x,int y,int w,int h)
    {
        int i;

        this.x=x;
        this.y=y;
        this.w=w;
        this.h=h;
        TVLog.i(TAG,"Playlist "+name+" size: "+Integer.toString(this.x)+", "+
                                        Integer.toString(this.y)+", "+
                                        Integer.toString(this.w)+", "+
                                        Integer.toString(this.h));

        // Besides moving and sizing the layout, writes w and h into each ELDesign's XMLDesign, so
        // designs lay out for the list's own area rather than the whole screen.
        for (i=0;i<elementList.size();i++) {
            ELBase el=elementList.get(i);
            if (el instanceof ELDesign) {
                ELDesign.XMLDesign design=((ELDesign)el).getDesign();
                if (design!=null) {
                    design.viewWidth=w;
                    design.viewHeight=h;
                }
            }
        }

        // The params are built on the calling thread and applied on the UI thread; the call blocks
        // until they are applied.
        final TVBaseLayout.LayoutParams lParams = new TVBaseLayout.LayoutParams(this.w,this.h);
        lParams.leftMargin=this.x;
        lParams.topMargin=this.y;
        (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                myLayout.setLayoutParams(lParams);
            }
        })).startOnUiAndWait();
    }

/* Overlay: set when in progress, null otherwise */

    public ELBase getInteractiveOverlay() { return(interactiveOverlay); }

    /**
     * Returns the layout holding this playlist's views
     */
    public TVBaseLayout getBaseLayout()
    {
        return(myLayout);
    }

    public TVBaseLayout getParentLayout()
    {
        return(baseLayout);
    }

    public void setDialog(Dialog dialog)
    {
        myDialog=dialog;
    }

    public Dialog getDialog()
    {
        return(myDialog);
    }

    public void setParentLayout(TVBaseLayout layout)
    {
        baseLayout=layout;
    }

    public void setName(String name)
    {
        this.name=name;
    }

    public String getName()
    {
        return(this.name);
    }

    public int getIndex()
    {
        return(index);
    }

    /**
     * Shows the last played controller as 1-based over the element count: playedIndex 2 of 5
     * elements gives "3/5", and right after a forced start playedIndex -1 gives "0/5".
     */
    public String getPositionString()
    {
        int number=getSize();
        return((playedIndex+1)+"/"+number);
    }

    public int getPosition()
    {
        return(playedIndex);
    }

    public void resetIndex()
    {
        index=0;
    }

    public int getSize()
    {
        int size=elementList.size();
        return(size);
    }

    public int getNumberOfControlElements()
    {
        // Counts only controllers at this level; unlike hasControlElement it does not look inside
        // multizones.
        int count=0;
        for (int i=0;i<elementList.size();i++) {
            ELBase el=elementList.get(i);
            if (el.isController) count++;
        }
        return(count);
    }

    public void clearElements()
    {
        elementList.clear();
        index=0;
    }

    public ELBase getElement(int fIndex)
    {
        ELBase el=null;
        // Returns null for an index at or past the end of elementList.
        if (fIndex<getSize()) {
            el=elementList.get(fIndex);
        }
        return(el);
    }

    private void buildDisplayList()
    {
        // When playNextElement calls this, actualElementView is still the outgoing page, so the
        // list records the view that clearDisplayList must remove once the new page is shown; it
        // holds at most that one view.
        displayList.clear();
        if (actualElementView!=null) displayList.add(actualElementView);
        TVLog.i(TAG,"DisplayList of "+name+" size: "+displayList.size());
    }

    private void transitionDisplayList(String transition,long duration)
    {
        // Applies one transition to every recorded view, that is to the outgoing page.
        for (int i=0;i<displayList.size();i++) {
            View v=displayList.get(i);
            TVTransitions.transitionView(v, transition, duration);
        }
    }

    private void removeLayoutView(View v)
    {
        try {
            // For each child that is the given view, removal runs on the UI thread with the caller
            // blocked; throwables from the scan and the removal are swallowed, so a view not in
            // the layout is ignored.
            for (int i = 0; i < myLayout.getChildCount(); i++) {
                if (myLayout.getChildAt(i) == v) {
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                        @Override
                        public void onRunOnUIThread() {
                            try {
                                // by the view: zone lists starting meanwhile insert their layouts at 0
                                myLayout.removeView(v);
                            } catch (Throwable te) {}
                        }
                    }).startOnUiAndWait();
                }
            }
        } catch (Throwable te) { }
    }

    private void clearDisplayList()
    {
        int i;

        // Runs once the new page is visible: stops the previous multizone so its zone lists end,
        // removes each recorded view and makes every element owning that view drop it. Each
        // removal is tried twice, through removeLayoutView and then directly, with failures
        // ignored.
        TVLog.i("TVPlayList/clearDisplayList","Removing old views for playlist "+name);
        // Stop the previous multizone
        if (oldActualElement instanceof ELMultiZone) {
            ((ELMultiZone)oldActualElement).stopPlayBack();
        }
        oldActualElement=null;
        // Remove all views from actual layout
        for (i=0;i<displayList.size();i++) {
            final View fView=displayList.get(i);
            if (fView!=null) {
                // Remove view from layout
                TVLog.i("TVPlayList/clearDisplayList", "Removing old view " + fView.getClass());
                removeLayoutView(fView);
                // Remove from playListView
                (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        try {
                            myLayout.removeView(fView);
                        } catch (Throwable te) {
                        }
                    }
                })).startOnUiAndWait();
                // Remove from ElementView
                for (int j=0;j<elementList.size();j++) {
                    ELBase el=elementList.get(j);
                    if (el.elementView==fView) {
                        TVLog.i("TVPlayList/clearDisplayList","Calling removeView for "+el.getName());
                        el.removeView();
                    }
                }
            }
        }
        displayList.clear();
    }

    private void removeAllViews()
    {
    	int z;

        // Removes the current page view and, when the controller is a multizone, stops each zone's
        // original and temporary list; stopPlayBack(false) waits for each to finish any page it is
        // preparing.
        TVLog.i("TVPlayList/removeAllViews","Starting for playlist "+name);
        removeMyView();
        if ((actualElement!=null)&&(actualElement instanceof ELMultiZone)) {
            ELMultiZone mz=(ELMultiZone)actualElement;
            for (z=0;z<mz.zones;z++) {
                if (mz.playLists[z]!=null) {
                    TVLog.i("TVPlayList/removeAllViews","RemoveAllViews calling stopPlayBack(false) for "+mz.playLists[z].getName());
                    mz.playLists[z].stopPlayBack(false);
                }
                if (mz.tempList[z]!=null) {
                    TVLog.i("TVPlayList/removeAllViews","RemoveAllViews calling stopPlayBack(false) for "+mz.tempList[z].getName());
                    mz.tempList[z].stopPlayBack(false);
                }
            }
        }
        TVLog.i("TVPlayList/removeAllViews","Done for playlist "+name);
    }

    // Removes this playlist' view from current one
    public void removeMyView()
    {
        TVLog.i("TVPlayList/removeMyView", "Starting for " + name);
        // Blocks until the UI thread has removed actualElementView and cleared the field; a failed
        // removal is logged and the field is cleared anyway.
        if (actualElementView!=null) {
            (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    TVLog.i("TVPlayList/removeMyView","UIThread: Removing view of playlist " + name);
                    try {
                        myLayout.removeView(actualElementView);
                    } catch (Throwable te) {
                        TVLog.e("TVPlayList/removeMyView", "Error removing view of "+name+": "+te.toString());
                    }
                    actualElementView=null;
                }
            })).startOnUiAndWait();
        } else TVLog.i("TVPlayList/removeMyView","View of playlist "+name+" is null.");
        TVLog.i("TVPlayList/removeMyView","Finished for "+name);
    }

    public void setElementLayoutParams(View v)
    {
        // RelativeLayout views get RelativeLayout params, others TVBaseLayout params, both
        // MATCH_PARENT, so the element fills the list's layout.
        if (v instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
                    TVBaseLayout.LayoutParams.MATCH_PARENT,
                    TVBaseLayout.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(params);
        } else {
            TVBaseLayout.LayoutParams params=new TVBaseLayout.LayoutParams(
                    TVBaseLayout.LayoutParams.MATCH_PARENT,
                    TVBaseLayout.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(params);
        }
    }

    public void changeView(final View v)
    {
        (new BlockingOnUIRunnable(TVPrefs.mainActivity,new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                setElementLayoutParams(v);
                myLayout.addView(v,0);
                myLayout.removeView(actualElementView);
            }
        })).startOnUiAndWait();
        actualElementView=v;
    }

    // View created on the UI thread by createView
    private View mView=null;

    public View createView(final ELBase el)
    {
        // The view must be created on the UI thread, so the runnable stores it in the mView field
        // and this thread reads it once startOnUiAndWait returns. Returns null when prepareView
        // refuses or the element yields no view; only controllers get MATCH_PARENT params here.
        mView=null;
        if (el.prepareView(this)) {
            BlockingOnUIRunnable uiRunnable=new BlockingOnUIRunnable(TVPrefs.mainActivity,new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    mView=el.createView(TVUtils.getMainContext());
                    if ((mView!=null)&&(el.isController)) setElementLayoutParams(mView);
                }
            });
            TVLog.i(TAG, "Creating view for " + el.getName() + " on UI thread");
            uiRunnable.startOnUiAndWait();
            TVLog.i(TAG, "Done with " + el.getName());
        } else TVLog.i(TAG, "View of "+el.getName()+" not ready");
        return(mView);
    }

    public ELBase getActualElement() { return(actualElement); }

    public void clearPage(boolean immediate)
    {
        // Stops the page, waiting for any page preparation unless immediate, and then removes the
        // page view and any zone lists.
        stopPage(immediate);
        removeAllViews();
    }

    public void stopPage(boolean immediate)
    {
        stopPage(immediate,true);
    }

    public void stopPage(boolean immediate,boolean stopViews)
    {
        TVLog.i("TVPlayList/stopPage", "Stopping page "+immediate+","+stopViews);
        // Clearing playing makes any later playNextElement or pageEndCallback build nothing; the
        // master's ready timer is cancelled as well.
        playing=false;
        if (readyTimer!=null) readyTimer.cancel();

        // Unless immediate, polls inPlayNext every millisecond for at most 10 s, so views are not
        // stopped while playNextElement is still building a page.
        if (!immediate) {
            TVLog.i("TVPlayList/stopPage","stopPage Thread name: "+Thread.currentThread().getName());
            long loopStart=System.currentTimeMillis();
            while (inPlayNext) {
                try { Thread.sleep(1); } catch (Throwable te) { }
                if ((System.currentTimeMillis()-loopStart)>10000) {
                    TVLog.w("TVPlayList/stopPage","Thread stuck for over 10s - breaking");
                    break;
                }
            }
        }

        // With stopViews false, as resumePlayBack uses it, the overlay and the current controller
        // keep running.
        if (stopViews) {
            TVLog.i("TVPlayList/stopPage", "Clearing overlay");
            if (interactiveOverlay!=null) {
                TVLog.i("TVPlayList/stopPage", "Stopping view of overlay");
                interactiveOverlay.stopView();
            }

            if (actualElement!=null) {
                TVLog.i("TVPlayList/stopPage", "Stopping view of actual element "+ TVUtils.getClassEnd(actualElement.getClass().toString())+" "+actualElement.getName());
                actualElement.stopView();
            }
        }
        TVLog.i("TVPlayList/stopPage", "stopPage done");
    }

    /**
     * Stops and removes all non-controller elements
     */
    public void clearPlayList()
    {
        // The overlay link is dropped too; each element's view is stopped on this thread and
        // removed on the UI thread, one blocking call per element.
        interactiveOverlay=null;
        for (int i=0;i<playList.size();i++) {
            ELBase el=playList.get(i);
            el.stopView();
            final View v=el.getView();
            (new BlockingOnUIRunnable(TVPrefs.mainActivity,new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    myLayout.removeView(v);
                }
            })).startOnUiAndWait();
        }
        playList.clear();
    }

    /**
     * Returns the first child view of the layout having
     * the same class as the element's view
     */
    public View findViewInBase(ELBase el)
    {
        int childs,i;
        View v;

        // Stops at the first null child and returns null when nothing matches; the match is by
        // exact view class, so elements whose views share a class get the same child.
        childs=myLayout.getChildCount();
        for (i=0;i<childs;i++) {
            v=myLayout.getChildAt(i);
            if (v==null) break;
            if (v.getClass().equals(el.getView().getClass())) return(v);
        }
        return(null);
    }

    private void setMZEndOwner(TVPlayList zoneList)
    {
        // Makes this list the parent of every ELMZEnd in a zone list; playNextElement calls it
        // before starting each zone of the current multizone.
        for (int k=0;k<zoneList.elementList.size();k++) {
            ELBase el=zoneList.elementList.get(k);
            if (el instanceof ELMZEnd) {
                ((ELMZEnd)el).setParent(this);
            }
        }
    }

    /**
     * changeZoneSync keeps zone swaps and restores from interleaving; syncSAAR does the same for
     * stopAllAndResume runs.
     */
    private final Object changeZoneSync=new Object();
    private final Object syncSAAR=new Object();

    /**
     * Restores a zone that has previously been temporarily modified
     */
    public void restoreZonePlaylist(int zone)
    {
        synchronized (changeZoneSync) {
            // Acts only with a current controller. For a multizone and a zone within range, a
            // temporary list is stopped (waiting for its page), its slot cleared and the original
            // restarted from index 0; with either list missing nothing happens.
            if (actualElement!=null) {
                if ((zone>=0)&&(actualElement instanceof ELMultiZone)) {
                    ELMultiZone mz = (ELMultiZone) actualElement;
                    if (zone<mz.playLists.length) {
                        TVPlayList zoneList = mz.playLists[zone];
                        TVPlayList tempList = mz.tempList[zone];
                        if ((tempList != null) && (zoneList != null)) {
                            TVLog.i(TAG, "Trying to play " + zoneList.name + " instead of " + tempList.name);
                            tempList.stopPlayBack(false);
                            mz.tempList[zone] = null;
                            zoneList.resetIndex();
                            zoneList.startPlayBack(false);
                        }
                    }
                } else {
                    // A negative zone, or a controller that is not a multizone, makes rootManager
                    // replay its current list instead.
                    rootManager.playActualList(false);
                }
            }
        }
    }

    /**
     * Changes playlist of a zone in a multiZone list
     * Will not modify playLists[zone] in mz, so that we
     * can get back to normal afterwards
     * @param zonePlayList
     * @param zone
     * @return
     */
    public boolean changeZonePlaylist(TVPlayList zonePlayList, int zone, boolean inNextLoop)
    {
        synchronized (changeZoneSync) {
            if ((actualElement != null) && (actualElement instanceof ELMultiZone)) {
                ELMultiZone mz = (ELMultiZone) actualElement;
                if (zone < mz.playLists.length) {
                    TVLog.i("TVPlayList/changeZonePlaylist", "playLists: " + mz.playLists + " - tempList: " + mz.tempList);
                    // The list replaced is the zone's temporary one when running, else the
                    // original; mz.playLists is left as it was, which restoreZonePlaylist relies
                    // on. Lists are compared by name, so asking for the list already playing
                    // returns false and leaves it running, as does an empty zone.
                    TVPlayList zoneList = mz.tempList[zone];
                    if (zoneList == null) zoneList = mz.playLists[zone];
                    if (zoneList != null) {
                        if (!zoneList.name.equals(zonePlayList.name)) {
                            TVLog.i("TVPlayList/changeZonePlaylist", "Trying to play " + zonePlayList.name + " instead of " + zoneList.name);
                            zoneList.stopPlayBack(false);
                            // The new list takes over the old one's geometry, manager, parent
                            // layout and zone, keeps the old one as previousList, and starts from
                            // index 0 with inNextLoop as stopNextLoop, so it can hand the zone
                            // back after one pass.
                            zonePlayList.setPosition(zoneList.x, zoneList.y, zoneList.w, zoneList.h);
                            zonePlayList.setManager(zoneList.getManager());
                            zonePlayList.setParentLayout(zoneList.getParentLayout());
                            zonePlayList.setZone(zone);
                            zonePlayList.setPreviousList(zoneList);
                            mz.tempList[zone] = zonePlayList;
                            zonePlayList.resetIndex();
                            zonePlayList.startPlayBack(inNextLoop);
                            return (true);
                        }
                    }
                }
            }
            return (false);
        }
    }

    public void loopCallback()
    {
        // Send a callback to interface objects
        if (callback!=null) {
            TVLog.i("TVPlayList", name + " has looped, calling playlist CB");
            callback.hasLooped();
        } else if (manager!=null) {
            TVLog.i("TVPlayList", name + " has looped, calling manager CB");
            manager.loopCallback();
        } else
        TVLog.w("TVPlayList",name+" has looped, no CB to call");
    }

    public void stopAllAndResume()
    {
        stopAllAndResume(false);
    }

    public void stopAllAndResume(final boolean forceSync)
    {
        stopAllAndResume(forceSync,false);
    }

    /**
     * Stops playback and restarts the playlist from its start, on a new thread, or on this one
     * when here is set
     * When forceSync is set, synchronisation is reset
     */
    void stopAllAndResume(final boolean forceSync,boolean here)
    {
        // Stop action and resume, asynchronously on a new thread unless here is set
        Runnable t=new Runnable() {
            @Override
            public void run() {
                // The whole restart holds syncSAAR; playing is kept false while waiting, at most
                // 10 s, for inPlayNext to clear.
                synchronized (syncSAAR) {
                    TVLog.i("TVPlayList/stopAllAndResume", "Waiting for playback to stop (" + forceSync + ")");
                    playing = false;
                    long loopStart = System.currentTimeMillis();
                    while (inPlayNext) {
                        playing = false;
                        try {
                            Thread.sleep(1);
                        } catch (Throwable te) {
                        }
                        if ((System.currentTimeMillis() - loopStart) > 10000) {
                            TVLog.w("TVPlayList/stopAllAndResume", "Thread stuck for over 10s - breaking");
                            break;
                        }
                    }
                    // The controller is read once; with one present, the page and overlays are
                    // cleared and cmdLastIndex is forgotten so command mode does not replay an old
                    // index.
                    ELBase el = actualElement;
                    if (el != null) {
                        TVLog.i("TVPlayList/stopAllAndResume", "Stopping actual element");
                        clearPage(false);
                        clearPlayList();
                        el.removeView();
                        cmdLastIndex = null;
                    }
                    TVLog.i("TVPlayList/stopAllAndResume", "Restarting playback");
                    transitionFamily = forcedTransition;
                    index = 0;
                    actualElement = null;
                    lastPlayed = new MyDate();
                    // With forceSync, a list still in a group or still a slave drops the group
                    // name and becomes master alone; socketUser is left as it is.
                    if ((forceSync)&&((syncGroupName!=null)||(!isSyncMaster()))) {
                        nbSyncPlayer = 1;
                        syncGroupName = null;
                        setSyncMaster(true);
                    }
                    playing = true;
                    // Only a master builds the first page; a slave keeps playing set so that the
                    // element later sent by the master can be shown.
                    if (isSyncMaster()) playNextElement(true);
                }
            }
        };
        // With here set the restart runs on the caller's thread, as onConnect uses it; otherwise
        // the call returns at once.
        if (here) t.run(); else new Thread(t).start();
    }

    /**
     * Cleared by startPlayBack and set by playNextElement when the wait for the first page ends,
     * whether the page is ready or 10 s have passed.
     */
    boolean firstElementStarted=false;
    // Index to resume at after the next element
    private int savedIndex=-1;

    public boolean isFirstElementStarted()
    {
        return(firstElementStarted);
    }

    public void startPlayBack(boolean stopNextLoop)
    {
        startPlayBack(stopNextLoop,0);
    }

    public void startPlayBack(boolean stopNextLoop,long delay)
    {
        startPlayBack(stopNextLoop,delay,0);
    }

    public boolean isPreparingPage()
    {
        // True from startPlayBack until playNextElement finishes a page or gives up on it.
        return(inPlayNext);
    }

    public void startPlayBack(boolean stopNextLoop,long delay,int fIndex)
    {
        startPlayBack(stopNextLoop,delay,fIndex,false);
    }

    /**
     * General main function, starts the player at the given index
     * When door is set, playNextElement is not started
     */
    public void startPlayBack(final boolean stopNextLoop,final long delay,final int fIndex,final boolean door)
    {
        // Ignored with a warning while playing; stopPage, pausePlayBack or stopPlayBack must clear
        // playing first.
        if (!playing) {
            TVLog.i("TVPlayList/startPlayBack", "Starting " + name);
            this.stopNextLoop=stopNextLoop;
            playing=true;
            active=true;
            firstElementStarted=false;
            // The own layout is attached to the parent at child position 0 only when it has no
            // parent yet; a failed add is logged, not thrown.
            if (myLayout.getParent()==null) {
                (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @Override
                    public void onRunOnUIThread() {
                        TVUtils.setUIVisibility(TVPrefs.mainActivity.getWindow().getDecorView(),TVPrefs.mainActivity.interactiveView);
                        TVLog.i("TVPlayList/startPlayBack", "addView for playlist " + getName() + " class " + myLayout.getClass() + " to layout " + baseLayout.getClass());
                        try {
                            baseLayout.addView(myLayout, 0);
                        } catch (Exception e) {
                            TVLog.w("TVPlayList/startPlayBack", "startPlayBack addView: " + e.toString());
                        }
                    }
                })).startOnUiAndWait();
            }
            transitionFamily=forcedTransition;
            // Clamps the start index: 7 with 5 elements gives 4, -3 gives 0, and an empty list
            // gives 0.
            index=Math.max(0,Math.min(elementList.size()-1,fIndex));
            actualElement=null;
            lastPlayed=new MyDate();
            // Entering here, we are preparing the page
            inPlayNext = true;

            // inPlayNext is set before the worker starts, so a stopPage issued right after waits
            // for the first page. With door set no worker starts, and the flag stays set until a
            // later playNextElement clears it.
            if (!door) {
                Runnable playTask = new Runnable() {
                    @Override
                    public void run() {
                        playNextElement(true);
                    }
                };
                Thread playThread = new Thread(playTask);
                playThread.start();
            }
        } else TVLog.w("TVPlayList/startPlayBack","Warning: playlist "+name+" already playing!");
    }

    public void resumePlayBack(final boolean doThread,final boolean stopNextLoop)
    {
        resumePlayBack(doThread,stopNextLoop,0,false);
    }

    public void resumePlayBack(final boolean doThread,final boolean stopNextLoop,final int fNextIndex,final boolean saveIndex)
    {
        // While playing, the page in progress is stopped (waiting unless doThread) with its views
        // still running, and playback jumps to fNextIndex on a new thread; the old views go once
        // the new page is shown. When idle, this simply starts at fNextIndex.
        if (playing) {
            // With saveIndex, the index that was due next comes back after one page: with 4 due,
            // resuming at 1 plays element 1 and then carries on at 4.
            if (saveIndex) savedIndex=index;
            else savedIndex=-1;
            stopPage(doThread,false);
            playing=true;
            this.stopNextLoop=stopNextLoop;
            transitionFamily=forcedTransition;
            index=Math.max(0,Math.min(elementList.size()-1,fNextIndex));
            TVLog.i("TVPlayList/resumePlayBack","Resuming "+name+" at index "+fNextIndex+(saveIndex ? " saved "+index : ""));
            lastPlayed=new MyDate();
            Runnable playTask=new Runnable() {
                @Override
                public void run() {
                    playNextElement(true);
                }
            };
            Thread playThread=new Thread(playTask);
            playThread.start();
        } else {
            TVLog.i("TVPlayList/resumePlayBack", "Restarting "+name);
            startPlayBack(stopNextLoop,0,fNextIndex);
        }
    }

    public void pausePlayBack()
    {
        // Only clears playing: views keep running, active stays true, and the next pageEndCallback
        // or playNextElement finds playing false and builds nothing.
        playing=false;
    }

    public void stopPlayBack(boolean doThread)
    {
        stopPlayBack(doThread,false);
    }

    public void stopPlayBack(boolean doThread,boolean pageOnly)
    {
        TVLog.i("TVPlayList/stopPlayBack", "Stopping "+name);

        playing=false;
        active=false;
        // Always stop motionDetector when stopping a list
        CamMotionDetector.stopCapture(this);

        TVLog.i("TVPlayList/stopPlayBack", "Stopping playback");

        // pageOnly stops the current views but keeps overlays and the own layout in place;
        // otherwise page, overlays and own layout are all removed. Motion capture and sync are
        // stopped in both cases, and the list ends at index 0 with no controller.
        if (pageOnly) {
            TVLog.i("TVPlayList/stopPlayBack", "Stopping page");
            stopPage(doThread);
        } else {
            TVLog.i("TVPlayList/stopPlayBack", "Clearing page");
            clearPage(doThread);
            TVLog.i("TVPlayList/stopPlayBack", "Clearing list");
            clearPlayList();
        }

        // Stop any synchronisation
        TVLog.i("TVPlayList/stopPlayBack", "Stopping websocket");
        // Leaves the group on the server, unregisters the socket user and returns to master, which
        // also cancels the slave timer.
        if (socketUser!=null) {
            socketUser.socketClient.stopSynchro(socketUser,syncGroupName,uniqueID);
            syncGroupName=null;
            socketUser.socketClient.unregisterWebSocketUser(socketUser);
            setSyncMaster(true);
            socketUser=null;
            TVLog.i("TVPlayList/stopPlayBack","Synchro is now stopped");
        }

        // Remove view from Base layout
        if (!pageOnly) {
            TVLog.i("TVPlayList/stopPlayBack", "Removing views");
            (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    baseLayout.removeView(myLayout);
                }
            })).startOnUiAndWait();
        }
        TVLog.i("TVPlayList/stopPlayBack", "Removing element view");
        if (actualElement!=null) actualElement.removeView();
        index=0;
        actualElement=null;
        TVLog.i("TVPlayList/stopPlayBack", "Done");
    }

    public void pageEndCallback()
    {
        TVLog.i("TVPlayList/pageEndCallback","For "+getName());
        // Only a master advances at page end; a slave waits for the master to send the next
        // element. A page still being built is waited for in 10 ms steps with no time limit.
        if (isSyncMaster()) {
            if (inPlayNext) {
                TVLog.i("TVPlayList/pageEndCallback","Still in playNextElement, waiting for "+getName());
                // Wait for playNextElement to finish
                while (inPlayNext) {
                    try {
                        Thread.sleep(10);
                    } catch (Throwable te) {
                    }
                }
            }
            TVLog.i("TVPlayList/pageEndCallback","Calling playNextElement for "+getName());
            playNextElement(false);
        }
        TVLog.i("TVPlayList/pageEndCallback","Done");
    }

    public void addStats(ELBase el,String stats)
    {
        // Statistics are recorded only when rootManager has a stats object.
        if (rootManager.stats!=null) rootManager.stats.playDesignPage(el,stats);
    }

    public void addStats(ELBase el)
    {
        if (rootManager.stats!=null) rootManager.stats.playNow(el);
    }

    private void startView(final ELBase el)
    {
        // Views started while building a page are counted here; overlays restarted in place and
        // self-managed views are started without a count.
        el.startView();
        addStats(el);
    }

    public boolean hasControlElement()
    {
        return(hasControlElement(elementList));
    }

    public boolean hasControlElement(LinkedList<ELBase> eList)
    {
        // A multizone counts when the list of its first zone, checked the same way, has a
        // controller; its other zones are not looked at.
        for (int i=0;i<eList.size();i++) {
            ELBase el=eList.get(i);
            if (el.isController) return(true);
            if (el instanceof ELMultiZone) {
                // Check the first zone of multizones
                ELMultiZone mz=(ELMultiZone)el;
                if (mz.playLists[0]!=null)
                if (hasControlElement(mz.playLists[0].elementList)) return(true);
            }
        }
        return(false);
    }

    public ELBase findElement(String el)
    {
        int i;

        for (i=0;i<elementList.size();i++) {
            ELBase finding=elementList.get(i);
            // Matches the fully qualified class name of each element, not its name, and returns
            // the first of that class.
            if (finding.getClass().getName().equals(el)) return(finding);
        }
        return(null);
    }

    public ELBase getNextElement(int index,boolean loop)
    {
        // Looks at index+1, wrapping to the first element when loop is set and returning null past
        // the end otherwise.
        index++;
        if (index>=elementList.size()) {
            if (!loop) return(null);
            index=0;
        }
        return(elementList.get(index));
    }

    public ELBase getNextControlElement()
    {
        return(getNextControlElement(index,true));
    }

    public ELBase getNextControlElement(int cIndex,boolean endCycle)
    {
        // Tests each element at most once from cIndex and returns the first controller. With
        // endCycle the scan wraps and stops on reaching cIndex again, so from 2 in a 4-element
        // list it tries 2, 3, 0, 1; without endCycle it returns null at the end.
        int originIndex=cIndex;
        do {
            if (cIndex >= elementList.size()) {
                if (!endCycle) return(null);
                cIndex = 0;
            }
            ELBase el=elementList.get(cIndex++);
            if (el.isController) return(el);

            // Ends a full pass: back at the start index, or at the end when the scan began at 0.
            if ((cIndex==originIndex)||((originIndex==0)&&(cIndex>=elementList.size()))) break;
        } while (true);
        return(null);
    }

    public int getControlElementIndex(int index)
    {
        // Maps a 1-based controller ordinal to a position in elementList: with controllers at
        // positions 1 and 3, ordinal 2 gives 3 and ordinal 0 or 1 gives 1; with fewer controllers
        // than asked it returns -1.
        int rIndex=-1;
        int num=1;
        for (int i=0; i<elementList.size(); i++) {
            ELBase el=elementList.get(i);
            if (el.isController) {
                if (num++>=index) {
                    rIndex=i;
                    break;
                }
            }
        }
        return(rIndex);
    }

    private void swapElements(int a,int b)
    {
        if (a!=b) {
            ELBase elc=elementList.get(a);
            elementList.set(a, elementList.get(b));
            elementList.set(b, elc);
        }
    }

    /**
     * Randomizes the playlist from the given index
     */
    public void randomizePlayList(int fIndex)
    {
        // Needs more than two elements from fIndex on. The element at fIndex is swapped with the
        // one at TVUtils.randInt(fIndex, size-2), then each position i up to size-2 with the one
        // at randInt(i, size-1); with 6 elements and fIndex 2, positions 2, 3 and 4 are drawn in
        // turn.
        if (elementList.size()>(fIndex+2)) {
            int match;
            // Replace currently playing index with one of the others
            match=TVUtils.randInt(fIndex,elementList.size()-2);
            swapElements(fIndex,match);
            // Mix the others from fIndex+1 to the end
            for (int i=fIndex+1;i<elementList.size()-1;i++) {
                match=TVUtils.randInt(i,elementList.size()-1);
                swapElements(i,match);
            }
        }
    }

    /****************************/
    /*** Native sync routines ***/
    /****************************/

    String              syncGroupName=null;
    /**
     * Player count a WEBSOCKETSYNC command asks for; with 0 the master waits the whole
     * syncWaitDelay before starting.
     */
    int                 expectedSyncPlayers=0;
    // Handle to player on websocket server
    TVWebSocket.WebSocketUser socketUser=null;
    // Number of players in the sync group, including me
    private int nbSyncPlayer=1;
    // Total number of players in the sync group
    private int totalSyncPlayers=1;
    // Number of ready players confirmed
    private int nbReadyPlayers=0;
    // Timer allowing slaves to enter the synchronisation before starting
    private long syncWaitDelay=10000;
    /**
     * readyTimer is the master's fallback that forces the media start syncWaitDelay after the
     * first MEDIAREADY of a round; syncTimer is the slave's periodic status check, replaced by
     * each setSyncMaster.
     */
    Timer readyTimer=null;
    Timer syncTimer=null;

    // Server command constants
    static final String SYNC_SOCKET_NAME                    = "SYNCHRO";
    /**
     * Receivers match these with startsWith; senders append ":" and the device ID, or a page
     * number, to the ready and start messages.
     */
    final static String SYNCMSG_PAGEREADY                   = "pageReady";
    final static String SYNCMSG_STARTVIDEO                  = "videoStarting";
    final static String SYNCMSG_STARTPAGE                   = "startPage";
    final static String SYNCMSG_STARTMEDIA                  = "startMedia";
    final static String SYNCMSG_MEDIAREADY                  = "mediaReady";
    /**
     * The trailing space makes the prefix 12 characters long, which is why onMessage reads the
     * index with msg.substring(12).
     */
    final static String SYNCMSG_PLAYELEMENT                 = "playElement ";
    final static String SYNCMSG_CONFIRMPLAYBACK             = "confirmPlayback ";
    /**
     * Messages starting with CHECK are the master's group probes; slaves do not treat them as
     * element names.
     */
    final static String SYNCMSG_CHECK                       = "CHECK";

    private TVWebSocket.WebSocketUser getSocketUser()
    {
        return(socketUser);
    }

    public int getNbSyncPlayer() {
        return(nbSyncPlayer);
    }

    public int getTotalSyncPlayers() { return(totalSyncPlayers); }

    /**
     * Armed by the master on the first MEDIAREADY of a round; if not every player reports within
     * syncWaitDelay, the media are started anyway.
     */
    class MediaReadyTask extends TimerTask {
        @Override
        public void run()
        {
            TVLog.w("TVPlayList", "Sync: Forcing media start, not enough players ready");
            sendStartMedia();
        }
    }

    private boolean mediaStarted=false;

    private synchronized void sendStartMedia()
    {
        // STARTMEDIA goes out at most once per round: the ready timer and the last MEDIAREADY may
        // both get here, and mediaStarted, reset on the first MEDIAREADY of a round, stops the
        // second. Nothing is sent outside a group.
        if ((socketUser!=null)&&(syncGroupName!=null)&&(!mediaStarted)) {
            if (readyTimer!=null) readyTimer.cancel();
            TVLog.i("TVPlayList", "Sync: " + getName() + " broadcasting STARTMEDIA");
            socketUser.socketClient.sendSyncBroadcast(syncGroupName, SYNCMSG_STARTMEDIA + ":"+TVPrefs.lastDeviceID);
            mediaStarted=true;
        }
    }

    /**
     * Signals the sync group that playback of the given file starts
     */
    public synchronized void signalPlaybackStart(String fileName)
    {
        // Every exception is swallowed, including the one thrown when no socket user is
        // registered, so outside a group the signal is simply dropped.
        try {
            JSONObject command = new JSONObject();
            command.put("cmd", 666);
            command.put("id", TVPrefs.lastDeviceID);
            command.put("groupName", syncGroupName);
            command.put("playListId", uniqueID);
            command.put("fileName", fileName);
            socketUser.socketClient.sendCommand(socketUser, command);
        } catch (Exception e) {}
    }

    /**
     * Synchronizes the playing of this playlist
     */
    final void startSynchro(final String groupName)
    {
        TVWebSocket thisSocketClient=TVPrefs.mainActivity.getWebSocketClient();
        // Registers at most once per list. The user name joins SYNC_SOCKET_NAME, the uniqueID
        // padded with spaces to nine characters and the group: id 12345 in group lobby gives
        // "SYNCHRO|    12345|lobby", and longer ids are written in full. All further work happens
        // in the listener callbacks.
        if ((thisSocketClient!=null)&&(socketUser==null)) {
            socketUser=thisSocketClient.registerWebSocketUser(SYNC_SOCKET_NAME+"|"+String.format("%1$9d",uniqueID)+
                    "|"+groupName,new TVWebSocket.WebSocketListener() {
                private final String TAG="WebSocketListener("+uniqueID+")";

                /**
                 * Synchronized with the master's element messages (onMessage): they wait until this
                 * player has its role and has restarted in it.
                 */
                @Override
                public synchronized boolean onConnect(TVWebSocket.WebSocketUser user) {
                    TVLog.i(TAG,"Connected to WebSocket: "+name);
                    // The group name is stored before the server answers and cleared again when
                    // the join fails; the count returned decides the role: below 1 is failure, 1
                    // is master, more is slave.
                    syncGroupName=groupName;
                    nbSyncPlayer=user.socketClient.startSynchro(user,groupName,uniqueID);
                    totalSyncPlayers=nbSyncPlayer;

                    if (nbSyncPlayer<1) {
                        TVLog.i(TAG,"Connection failed.");
                        TVUtils.saveWatchdogLog("WebSocket synchronization connection failed, "+nbSyncPlayer+" players");
                        // Socket failed, clear object
                        socketUser=null;
                        syncGroupName=null;
                        setSyncMaster(true);
                        return(false);
                    } else {
                        if (nbSyncPlayer==1) {
                            // Connection successful, we are master:
                            //   wait for the slaves before starting
                            TVLog.i(TAG, "Connection success, player is master, waiting for " + syncWaitDelay + "ms for all slaves");
                            setSyncMaster(true);
                            long entry = System.currentTimeMillis();
                            // If the users manually set the expected number of players,
                            // sync as soon as we have them
                            while (((System.currentTimeMillis()-entry)<syncWaitDelay)&&
                                   ((expectedSyncPlayers==0)||(totalSyncPlayers<expectedSyncPlayers))) {
                                try {
                                    JSONObject command = new JSONObject();
                                    command.put("cmd", 104);
                                    command.put("id", TVPrefs.lastDeviceID);
                                    command.put("groupName", syncGroupName);
                                    command.put("playListId", uniqueID);
                                    command.put("msg", SYNCMSG_CHECK);
                                    TVLog.i(TAG,command.toString());
                                    user.socketClient.sendCommand(socketUser, command);
                                } catch (Exception e) {
                                    TVLog.w(TAG,"Error initiating WebSocket Sync: "+e.toString());
                                }
                                // Check every 0.25s
                                TVUtils.threadSleep(250);
                            }
                            if (expectedSyncPlayers>0) {
                                if (totalSyncPlayers==expectedSyncPlayers) TVLog.i(TAG,"All expected players are online, let's rock !");
                                else {
                                    TVLog.w(TAG,"Timeout waiting for expected players, starting but missing "+
                                          (expectedSyncPlayers-totalSyncPlayers)+" players");
                                }
                            } else TVLog.i(TAG, "Starting with " + totalSyncPlayers + " players");
                        } else {
                            TVLog.i(TAG, "Connection success, player is slave");
                            setSyncMaster(false);
                        }
                        // Playback restarts from the start in its new role, on this thread. A
                        // master plays at once, and a slave waits for the master's messages.
                        stopAllAndResume(false,true);
                    }
                    return(true);
                }

                @Override
                public void onDisconnect(TVWebSocket.WebSocketUser user) {
                    TVLog.i(TAG,"Disconnected from webSocket");
                    if (syncGroupName!=null) {
                        // Losing the socket while in a group restarts the list alone, as master,
                        // on a new thread.
                        stopAllAndResume(true);
                    }
                }

                @Override
                public void onTimeOut(TVWebSocket.WebSocketUser user,int delay) {
                }

                @Override
                public boolean onXMLMessage(TVWebSocket.WebSocketUser user, TVXMLReader xmlReader) {
                    return(false);
                }

                @Override
                public boolean onMessage(TVWebSocket.WebSocketUser user, JSONObject JObject) {
                    TVLog.i(TAG,"Incoming websocket onMessage: "+JObject.toString());
                    int cmd;
                    try {
                        // A message without a numeric cmd becomes -1, which no case handles.
                        cmd=JObject.getInt("cmd");
                    } catch (Exception e) {
                        TVLog.e(TAG,"Error decoding websocket cmd: "+e.toString());
                        cmd=-1;
                    }
                    switch (cmd) {
                        // Every player takes the group size from groupDevices; a slave then treats
                        // any msg not starting with CHECK as the element to show, turning £ back
                        // into backslashes, stopping the current view and building that page on
                        // this socket thread.
                        case 105: {
                            // Sync check from the master, with the group size
                            int nbPlayers=totalSyncPlayers;
                            try {
                                // groupDevices arrives as a string; when missing or not numeric,
                                // the known size is kept.
                                nbPlayers = Integer.parseInt(JObject.getString("groupDevices"));
                            } catch (Exception e) {
                                TVLog.e(TAG,"Error decoding websocket onMessage: "+e.toString());
                            }
                            if (nbPlayers!=totalSyncPlayers) totalSyncPlayers=nbPlayers;
                            synchronized (this) {
                                if (!isSyncMaster()) {
                                    String msg=null;
                                    try {
                                        msg=JObject.getString("msg");
                                    } catch (Exception e) {
                                        TVLog.e(TAG,"Error decoding websocket onMessage: "+e.toString());
                                    }
                                    if ((msg!=null)&&(!msg.startsWith(SYNCMSG_CHECK))) {
                                        // Non master player receiving element to sync
                                        TVLog.i(TAG,"Element name: "+msg);
                                        final String elName=msg.replaceAll("£","\\\\");
                                        if (actualElement!=null) actualElement.stopView();
                                        playNextElement(true,elName);
                                        return(true);
                                    }
                                }
                            }
                            break;
                        }
                        case 131: {
                            // Sync broadcast message
                            TVLog.i(TAG,JObject.toString());
                            String msg;
                            try {
                                msg=JObject.getString("msg");
                            } catch (Exception e) {
                                TVLog.e(TAG,"Error decoding websocket onMessage: "+e.toString());
                                msg="";
                            }
                            // Only the master counts MEDIAREADY broadcasts: the first of a round
                            // resets mediaStarted and arms readyTimer, and when the count reaches
                            // totalSyncPlayers it waits 100 ms and broadcasts STARTMEDIA. With 3
                            // players the third report starts the media; with two of three,
                            // readyTimer does after syncWaitDelay.
                            if (msg.startsWith(SYNCMSG_MEDIAREADY)) {
                                if (isSyncMaster()) {
                                    if (nbReadyPlayers==0) {
                                        mediaStarted=false;
                                        if (readyTimer != null) readyTimer.cancel();
                                        try {
                                            readyTimer = new Timer(TAG + " Ready Timer(R)");
                                            readyTimer.schedule(new MediaReadyTask(), syncWaitDelay);
                                        } catch (Exception e) {}
                                    }
                                    nbReadyPlayers++;
                                    TVLog.i(TAG,"Sync: Players ready: "+nbReadyPlayers+"/"+totalSyncPlayers+" from "+JObject);
                                    if (nbReadyPlayers>=totalSyncPlayers) {
                                        TVUtils.threadSleep(100);
                                        sendStartMedia();
                                    }
                                }
                            } else if (msg.startsWith(SYNCMSG_STARTMEDIA)) {
                                TVLog.i(TAG,"Sync: starting media");
                                startMedia();
                            } else if (msg.startsWith(SYNCMSG_PLAYELEMENT)) {
                                // Slave player receives forced index by master to play
                                int index = TVUtils.getIntFromString(msg.substring(12),-1);
                                if (index>=0) {
                                    final int fIndex=index;
                                    Thread t=new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playElement(fIndex);
                                        }
                                    });
                                    t.start();
                                } else stopAllAndResume(false);
                            }
                            break;
                        }
                    }
                    return(false);
                }

            });
        }
    }

    public void startMedia()
    {
        // Forwards the start only while playing and with a current controller; otherwise it just
        // logs a warning.
        if (playing) {
            ELBase el = getActualElement();
            if (el != null) {
                TVLog.i("TVPlayList", "Sync: " + getName() + " calling startMedia");
                el.startMedia();
            } else
                TVLog.w("TVPlayList", "Sync: " + getName() + " no element to call startMedia on");
        } else TVLog.w("TVPlayList", "Sync: "+getName()+" trying to call startMedia on an idle playlist");
    }

    /**
     * Should be called when media start is confirmed by given element
     */
    public void mediaIsReady()
    {
        if (playing) {
            // In command mode or outside a group the element starts at once; in a group it
            // broadcasts MEDIAREADY with the device ID and waits for the master's STARTMEDIA,
            // which onMessage turns into startMedia.
            if ((syncCmdMode) || (syncGroupName == null)) {
                // No sync command, play right away
                startMedia();
            } else {
                // Signal master that we are ready from the web socket
                TVLog.i("TVPlayList", "Sync: " + getName() + " broadcasting MEDIAREADY");
                socketUser.socketClient.sendSyncBroadcast(syncGroupName, SYNCMSG_MEDIAREADY + ":"+TVPrefs.lastDeviceID);
            }
        } else TVLog.w("TVPlayList", "Sync: "+getName()+" trying to send mediaIsReady to an idle playlist");
    }

    /**
     * Called back when a designPage is ready: broadcasts it to
     * the sync group, or starts the media when not synchronized
     */
    public void designPageReady(int pageNumber)
    {
        if (playing) {
            // The page number is appended directly: page 3 sends "pageReady3"; outside a group the
            // media start at once.
            if (syncGroupName != null) {
                TVLog.i("TVPlayList", "Sync: " + getName() + " broadcasting PAGEREADY" + pageNumber);
                socketUser.socketClient.sendSyncBroadcast(syncGroupName, SYNCMSG_PAGEREADY + pageNumber);
            } else startMedia();
        } else TVLog.w("TVPlayList", "Sync: "+getName()+" trying to send pageReady to an idle playlist");
    }

    public void designStartPage(int pageNumber)
    {
        if (playing) {
            // Same pattern as designPageReady with the STARTPAGE prefix, so page 2 sends
            // "startPage2".
            if (syncGroupName != null) {
                TVLog.i("TVPlayList", "Sync: " + getName() + " broadcasting STARTPAGE" + pageNumber);
                socketUser.socketClient.sendSyncBroadcast(syncGroupName, SYNCMSG_STARTPAGE + pageNumber);
            } else startMedia();
        } else TVLog.w("TVPlayList", "Sync: "+getName()+" trying to send startPage to an idle playlist");
    }

    /**
     * syncMaster starts true and is only read or written under syncSync.
     */
    private boolean syncMaster=true;
    /**
     * Set by SYNCCOMMAND: media then start locally, and a playNextElement call without a name
     * replays cmdLastIndex, the last "index=" name received.
     */
    private boolean syncCmdMode=false;
    private String  cmdLastIndex=null;

    public boolean isSyncMaster()
    {
        synchronized (syncSync) {
            return (syncMaster);
        }
    }

    public String getSyncGroup()
    {
        return(syncGroupName);
    }

    /**
     * Sets whether this player is the sync master
     * A slave runs a timer checking its state on the websocket server
     */
    public void setSyncMaster(boolean master)
    {
        synchronized (syncSync) {
            // A forced slave stays slave whatever is asked. Each call cancels the running slave
            // timer, and becoming slave schedules a new one: first check after 2.5 s, then every 5
            // s.
            if (TVPrefs.forceSlave) if (master) {
                TVLog.w(TAG,"Forced slave can't be master !");
                master=false;
            }
            syncMaster = master;
            if (syncTimer!=null) syncTimer.cancel();
            if (!syncMaster) {
                TVLog.i(TAG, "Sync: Slave timer started for "+TVPrefs.deviceName+"/"+uniqueID);
                syncTimer = new Timer("TVPlayList Sync Timer (R)");
                syncTimer.schedule(new TVPlayList.SyncTimerTask(), 2500, 5000);
            } else TVLog.i(TAG,"Sync: Slave timer canceled, "+TVPrefs.deviceName+"/"+uniqueID+" is master");
        }
    }

    /**
     * Guards syncMaster and the slave timer in isSyncMaster and setSyncMaster.
     */
    final Object syncSync=new Object();

    /**
     * Slave timer, started when we're slave, each 5 seconds we send a check to websocket
     */
    class SyncTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs only while registered, in a group and slave. It sends cmd 107 and waits for a
            // cmd 106 reply: answer 1 restarts this player as master, no reply or answer 3 logs a
            // watchdog entry and restarts alone with forceSync, and other answers change nothing.
            if ((socketUser!=null)&&(syncGroupName!=null)&&(!isSyncMaster())) {
                try {
                    JSONObject command = new JSONObject();
                    command.put("cmd", 107);
                    command.put("id", TVPrefs.lastDeviceID);
                    command.put("playListId",uniqueID);
                    command.put("groupName", syncGroupName);
                    JSONObject ret=socketUser.socketClient.sendCommandAndWait(socketUser,command,106);
                    int answer=-1;
                    if (ret!=null) answer=ret.getInt("msg");
                    TVLog.i(TAG,"WebSocket slave timer on thread "+Thread.currentThread().getName()+" answer "+answer);
                    if ((answer==1)) {
                        // Total reset of slave to master
                        nbSyncPlayer = 1;
                        TVLog.i(TAG,"Player is now master");
                        setSyncMaster(true);
                        stopAllAndResume();
                    } else if ((ret==null)||(answer==3)) {
                        TVLog.w(TAG,"Sync status : "+ret+" - "+answer);
                        TVUtils.saveWatchdogLog("WebSocket slave synchronization lost: "+(ret==null ? "null" : "status=3"));
                        stopAllAndResume(true);
                    }
                } catch (Exception e) {
                    TVLog.e(TAG,"WebSocket slave timer task error: "+e.toString());
                }
            }
        }
    }

    /**
     * Returns the number to play (min between asked and real)
     */
    private int getNumberToPlay()
    {
        // numberToPlay 3 with 5 elements gives 3, 8 with 5 gives 5, and the default -1 gives 5.
        if (numberToPlay>0) return(Math.min(numberToPlay,elementList.size()));
        else return(elementList.size());
    }

    /**
     * Returns the index of the first periodic element that should play now, or -1
     * @return
     */

    public int findPeriodicElementToPlay()
    {
        int r=-1,i;
        // Returns the first periodic element whose shouldPlayNow(true) holds; later periodic
        // elements that are also due are not reported.
        for (i=0;i<elementList.size();i++) {
            ELBase el=elementList.get(i);
            if (el.isPeriodic()) {
                if (el.shouldPlayNow(true)) {
                    TVLog.i(TAG,"Element "+i+" periodic and should play");
                    r=i;
                    break;
                } else TVLog.i(TAG,"Element "+i+" periodic but should not play yet");
            } else TVLog.i(TAG,"Element "+i+" not periodic");
        }
        return(r);
    }

    /**
     * Asks the actual element, when it is a dynamic playlist,
     * to check its periodic elements
     */
    public void checkPeriodicElements()
    {
        // Acts only with a current controller that is an ELDynamicPlayList; any other controller
        // ignores the call.
        if (isPlaying()) {
            TVLog.i(TAG,"Checking for periodic elements");
            if (actualElement instanceof ELDynamicPlayList) {
                ((ELDynamicPlayList) actualElement).checkPeriodicElements();
            }
        }
    }

    public void playElement(final int fIndex)
    {
        // fIndex is a 1-based controller ordinal turned into a position by getControlElementIndex,
        // and the page is built on a new thread. The "index=" name selects by position only when
        // syncUseIndex is set, otherwise it is matched against element names; an ordinal past the
        // last controller gives -1, which playNextElement clamps to 0.
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                int eIndex=getControlElementIndex(fIndex);
                playNextElement(true,"index="+eIndex);
            }
        });
        t.start();
    }

    /**
     * Refreshes the actual element: Gecko pages are reloaded,
     * other elements restart the playlist
     */
    public void updateElement()
    {
        // An ELGeckoPage controller is refreshed through its view; any other controller makes the
        // whole list restart on a new thread. Nothing happens without a controller.
        if (actualElement!=null) {
            if (actualElement instanceof ELGeckoPage) {
                TVGeckoView v = (TVGeckoView)((ELGeckoPage)(actualElement)).elementView;
                if (v!=null) {
                    v.refresh();
                }
            } else stopAllAndResume();
        }
    }

    public void playNextElement(boolean force)
    {
        playNextElement(force,null);
    }

    /**
     * Loops through the elements until a controller is found,
     * setting up the non-controller elements met on the way.
     * The controller's view is then displayed, the views of the
     * elements met are added and started, and the old views removed.
     * When no controller was found, pageEndCallback is called after 1s.
     */
    public void playNextElement(boolean force,final String cmdElementName)
    {
        String elementName;
        // In command mode, a call without an element name replays the last "index=" command
        // received. When no command has arrived yet, the call only clears inPlayNext.
        if ((syncCmdMode)&&(cmdElementName==null)) {
            // In command mode, replay the last index received
            elementName=cmdLastIndex;
            if (elementName==null) {
                inPlayNext = false;
                return;
            }
        } else elementName=cmdElementName;

        // Every exit from here on clears inPlayNext again, because stopPage, stopAllAndResume and
        // pageEndCallback poll this flag before they touch the views. The early return above
        // clears it too, since startPlayBack may already have set it.
        inPlayNext = true;

        // A forced start resets playedIndex to -1, so getPositionString shows 0 until a controller
        // is reached.
        if (force) playedIndex=-1;

        if (force) {
            if (myLayout != null) {
                // Posted without waiting; this thread goes on building the page while the UI
                // thread applies backgroundColor.
                myLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        myLayout.setBackgroundColor(backgroundColor);
                    }
                });
            }
        }

        // Needs elements and at least one controller, looking into the first zone of multizones;
        // otherwise the branch at the end waits 1 s and reports a loop.
        if ((!elementList.isEmpty())&&(hasControlElement())) {
            if (elementName!=null) {
                // With index sync, "index=3" gives 3 by skipping the six characters of "index="; a
                // malformed number keeps the current index, and the name is kept for command-mode
                // replays.
                if ((syncUseIndex)&&(elementName.startsWith("index="))) {
                    TVLog.i("TVPlayList/playNextElement","Sync using "+elementName);
                    cmdLastIndex=elementName;
                    int fIndex=index;
                    try {
                        fIndex=Integer.parseInt(elementName.substring(6));
                    } catch (Exception ne) {
                        TVLog.w("TVPlayList/playNextElement","SYNC: error parsing element index");
                    }
                    index=fIndex;
                } else {
                    // Otherwise the first element with exactly that name becomes the start; an
                    // unknown name leaves index where it was.
                    for (int i = 0; i < elementList.size(); i++) {
                        ELBase el = elementList.get(i);
                        if (el.getName().equals(elementName)) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            // Keeps the start inside the played range: 7 with getNumberToPlay 5 gives 4, and -1
            // gives 0.
            index=Math.min(Math.max(index,0),getNumberToPlay()-1);
            TVLog.i("TVPlayList/playNextElement","playNextElement for "+name+" Thread name: "+Thread.currentThread().getName()+" Index "+index+" Element Name "+elementName+" ("+syncUseIndex+")");
            // A stopped list or a quitting app builds nothing, and inPlayNext is simply cleared.
            if ((playing) && (!TVUtils.isQuitting)) {
                View playerVideoSurface = null;
                // oldIndex is where the scan began; it detects a full pass and starts the display
                // pass below.
                int oldIndex = index;
                ELBase controlElement = null;
                boolean foundController = false;

                // Scans forward, handling each element, until a controller with a view is found or
                // the scan is back at oldIndex.
                do {
                    ELBase playElement = elementList.get(index);
                    // Reaching 0 on a non-forced call means the list has wrapped. Outside a
                    // temporary zone list this is reported through loopCallback and, with
                    // stopNextLoop, ends the list without building a page; a temporary zone list
                    // with stopNextLoop skips loopCallback and asks rootManager to restore the
                    // zone's original list.
                    if (index == 0) {
                        TVLog.i("TVPlayList/playNextElement", "Index is 0, firstTime=" + force + ", previousList=" + previousList + ", stopNextLoop=" + stopNextLoop);
                        if (!force) {
                            // Take care of list looping
                            if (previousList == null) {
                                // If not in MultiZone, call for looping
                                loopCallback();
                                if (stopNextLoop) {
                                    TVLog.i("TVPlayList/playNextElement", "Playlist " + name+ " stopped");
                                    stopNextLoop = false;
                                    inPlayNext = false;
                                    return;
                                }
                            } else if (stopNextLoop) {
                                stopNextLoop = false;
                                inPlayNext = false;
                                TVLog.i("TVPlayList/playNextElement", "Playlist " + name + " stopped, restoring " + previousList.getName());
                                rootManager.restoreOriginalListInZone(listZone);
                                return;
                            }
                        }
                    }
                    // Elements depending on the previous one play only along with it
                    boolean playDependent = (playElement.dependOnPrevious) && (index > 0)
                            && (elementList.get(index-1).shouldPlayNow(true)) && (playElement.shouldPlayNow(false));
                    // An element is skipped when it should not play now, or when it depends on the
                    // previous one and that pairing fails: a dependent element at index 3 plays
                    // only if element 2's shouldPlayNow(true) and its own shouldPlayNow(false)
                    // both hold, and at index 0 it is always skipped.
                    if ((!playDependent) && (playElement.dependOnPrevious || !playElement.shouldPlayNow(false))) {
                        TVLog.i("TVPlayList/playNextElement", "Skipping index " + Integer.toString(index) + " of playlist " + name + " element " + playElement.getName() + " onlyOnce " + playElement.onlyOnce + " hasPlayed " + playElement.hasPlayed);
                    } else {
                        TVLog.i("TVPlayList/playNextElement","Processing index " + Integer.toString(index) + " of playlist " + name + " element " + playElement.getName() + (playElement.isController ? " - Controller" : ""));
                        // The element is already the current controller, so nothing is rebuilt: a
                        // multizone resumes its first zone's list, and any other element outside a
                        // group or in command mode loops or restarts its view, both without
                        // transition or page switch. In a group it falls through and is rebuilt,
                        // so the master announces it again.
                        if (playElement.equals(actualElement)) {
                            if (playElement instanceof ELMultiZone) {
                                TVLog.i("TVPlayList/playNextElement", "MultiZone element looping on itself");
                                actualElementView = playElement.getView();
                                inPlayNext = false;
                                playedIndex = index;
                                index++;
                                // Example: with 4 elements played, index 3 advances to 4 and wraps
                                // to 0.
                                if (index >= getNumberToPlay()) index = 0;
                                ((ELMultiZone) playElement).playLists[0].resumePlayBack(false, false);
                                return;
                            }
                            if ((syncCmdMode) || (syncGroupName == null)) {
                                TVLog.i("TVPlayList/playNextElement", "Looping on same element");
                                if (!playElement.loopView()) {
                                    // Restart the view
                                    TVLog.i("TVPlayList/playNextElement", "Element can't self loop, restarting view");
                                    playElement.stopView();
                                    if (playElement.isDynamic) playElement.prepareView(this);
                                    startView(playElement);
                                } else TVLog.i("TVPlayList/playNextElement", "Element has self looped");
                                actualElementView = playElement.getView();
                                inPlayNext = false;
                                playedIndex = index;
                                index++;
                                if (index >= getNumberToPlay()) index = 0;
                                return;
                            }
                        }
                        // An ELMZEnd ends the multizone view it belongs to; this scan stops
                        // without showing anything.
                        if (playElement instanceof ELMZEnd) {
                            ELMZEnd mzEnd = (ELMZEnd) playElement;
                            TVLog.i("TVPlayList/playNextElement", "End of multiview");
                            inPlayNext = false;
                            mzEnd.stopPlayBack();
                            mzEnd.callBack();
                            return;
                        } else if ((playElement instanceof ELCommand) && (rootManager != null)) {
                            // Checks for TVT Commands and treats them accordingly
                            ELCommand comm = (ELCommand) playElement;
                            TVLog.i("TVPlayList/playNextElement", "Command: " + playElement.name);
                            // Commands act at once and show nothing, so the scan continues past
                            // them unless a case returns; an unknown command number falls to
                            // default and does nothing.
                            int tvtComNumber = TVPlayListManager.getTVTComNumber(playElement.name);
                            switch (tvtComNumber) {
                                case TVPlayListManager.TVTCOM_TRANSITIONS: {
                                    // Transition
                                    String typeTransition = comm.getParameter("TVTComP1", null);
                                    // Takes effect from this page on, until a start or restart
                                    // copies forcedTransition back; an empty parameter turns
                                    // transitions off.
                                    transitionFamily = typeTransition;
                                    if ((typeTransition != null) && (typeTransition.equals(""))) {
                                        transitionFamily = null;
                                    }
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_BGCOLOR: {
                                    // Background color
                                    int argb, i;
                                    String value;

                                    // Values are alpha, red, green and blue separated by single
                                    // spaces: "128 255 0 0" gives half-transparent red. Missing
                                    // values stay 0, values past the fourth are ignored, and any
                                    // parse error gives fully transparent. The colour goes
                                    // straight to the layout, so the next forced start repaints it
                                    // with backgroundColor.
                                    argb = Color.argb(0, 0, 0, 0);
                                    value = comm.getParameter("TVTComP1", "");
                                    if (!value.equals("")) {
                                        Scanner sc = new Scanner(value);
                                        try {
                                            int ints[] = {0, 0, 0, 0}; // Make sure all params are set
                                            sc.useDelimiter(" ");
                                            i = 0;
                                            while ((sc.hasNext()) && (i < 4)) {
                                                ints[i++] = sc.nextInt();
                                            }
                                            argb = Color.argb(ints[0], ints[1], ints[2], ints[3]);
                                        } catch (Exception ve) {
                                            argb = Color.argb(0, 0, 0, 0);
                                        } finally {
                                            sc.close();
                                        }
                                    }
                                    final int bc = argb;
                                    (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                        @Override
                                        public void onRunOnUIThread() {
                                            myLayout.setBackgroundColor(bc);
                                        }
                                    })).startOnUiAndWait();
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_SERIAL:
                                    // Serial port
                                    TVUtils.sendCommandToSerialPort(TVPrefs.mainActivity,comm);
                                    break;
                                case TVPlayListManager.TVTCOM_KEYCOMMAND:
                                case TVPlayListManager.TVTCOM_FILECOMMAND:
                                case TVPlayListManager.TVTCOM_KEYCOMMANDPASS: {
                                    // Key actions
                                    int waitms=0;
                                    try {
                                        waitms=Integer.parseInt(comm.getParameter("TVTComP4", null));
                                    } catch (Exception nfe) { }

                                    String p1 = comm.getParameter("TVTComP1", null);
                                    String k = comm.getParameter("TVTAG", null);
                                    String p2 = comm.getParameter("TVTComP2", "");
                                    String p3 = ((tvtComNumber == TVPlayListManager.TVTCOM_KEYCOMMANDPASS) && (!p2.isEmpty()) ? p2 : null);
                                    TVPlayList playlist = (k!=null ? rootManager.getSpecificList(k.toLowerCase(Locale.ENGLISH)) : comm.playList);
                                    if ((p1 != null) && (playlist != null)) {
                                        TVKeyManager.addKeyAction(p1, p3, playlist,waitms);
                                    } else
                                        TVLog.e("TVPlayList/playNextElement", "Failed to add key action for key " + p1);
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_STANDBY: {
                                    // Standby
                                    String p2=comm.getParameter("TVTAG", null);
                                    // The PLAYED parameter added afterwards lets each such command
                                    // run only once, even when the list loops.
                                    String p3=comm.getParameter("PLAYED", "FALSE");

                                    // Only run STANDBY once
                                    if (!p3.equals("TRUE")) {
                                        TVPlayList slist;
                                        if (p2 != null) slist = rootManager.getSpecificList(p2.toLowerCase(Locale.ENGLISH));
                                        else slist = comm.playList;
                                        if (slist!=null) {
                                            TVLog.i("TVPlayList/playNextElement","Standby on "+slist.getName());
                                            long delay=0;
                                            try {
                                                // The "0L" default does not parse as a long, so
                                                // without TVTComP2 the delay stays 0; the list then
                                                // plays in zone 0 from a new thread so this scan is
                                                // not held up.
                                                delay=Long.parseLong(comm.getParameter("TVTComP2", "0L"));
                                            } catch (Exception e) {}
                                            final long   fDelay=delay;
                                            final TVPlayList fList=slist;

                                            Runnable standbyTask=new Runnable() {
                                                @Override
                                                public void run() {
                                                    TVPrefs.mainActivity.baseListManager.playSpecialListInZone(fList, 0, false,fDelay);
                                                }
                                            };
                                            Thread sThread=new Thread(standbyTask);
                                            sThread.start();
                                        }

                                        ELCmdParam param = new ELCmdParam("PLAYED", "TRUE");
                                        comm.addParameter(param);
                                    }

                                    break;
                                }
                                case TVPlayListManager.TVTCOM_KEYINPUT:
                                    // Key manager
                                    TVKeyManager.enableKeyManager(comm.getParameter("INPUTMODE", "0").equals("1"));
                                    break;
                                case TVPlayListManager.TVTCOM_ANDROIDAPP: {
                                    // Launch application
                                    String path=comm.getParameter("TVTComP1", "");
                                    if ((path!=null)&&(!path.isEmpty())) {
                                        TVLog.i("TVPlayList/playNextElement","Trying to launch: "+path);
                                        TVUtils.startApplication(path);
                                    }
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_IPRADIO: {
                                    // IP radio
                                    final TVPlayListManager m=rootManager;
                                    Runnable task=new Runnable() {
                                        @Override
                                        public void run() {
                                            // The special list starts on its own thread while the
                                            // scan continues.
                                            m.playSpecificList(".IPRADIO");
                                        }
                                    };
                                    Thread t = new Thread(task);
                                    t.start();
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_SCREENONOFF: {
                                    // Screen on/off
                                    String onoff = comm.getParameter("TVTComP1", null);
                                    // Accepts on or off in any letter case; any other value is
                                    // ignored.
                                    if (onoff!=null) onoff=onoff.toUpperCase();
                                    if ((onoff!=null)&&(onoff.equals("ON")||onoff.equals("OFF"))) {
                                        TVUtils.setScreenOn(onoff.equals("ON"));
                                    }
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_MULTISCREEN: {
                                    // Multiscreen
                                    String playlistName=comm.getParameter("TVTComP2", null);
                                    // TVTComP1 is the screen number, default 1; nothing happens
                                    // when no list is named or no presentation exists for that
                                    // screen.
                                    int screenNumber=comm.getIntParameter("TVTComP1", 1);
                                    TVLog.i("TVPlayList/playNextElement","MultiScreen: "+playlistName);
                                    if (playlistName!=null) {
                                        TVPresentation p=TVPrefs.mainActivity.baseListManager.getPresentation(screenNumber);
                                        if (p!=null) p.screenPlayList(playlistName);
                                    }
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_SENDUDPCOMMAND: {
                                    // UDP command
                                    String port=comm.getParameter("TVTComP1",null);
                                    if (port!=null) {
                                        Integer portNumber=null;
                                        try {
                                            portNumber = Integer.parseInt(comm.getParameter("TVTComP2", ""));
                                        } catch (Exception e) { TVLog.e("TVPlayList/playNextElement","SendUDPCommand port is not a number"); }
                                        if (portNumber!=null) {
                                            String cmd = comm.getParameter("TVTComP3", null);
                                            if (cmd != null) TVUtils.sendUDPMessage(port, portNumber, cmd + "\r\n");
                                        }
                                    }
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_FILEINPUT:
                                    // HTTP file input
                                    try {
                                        // INPUTMODE "1" starts the HTTP input with TVTComP3 and
                                        // the preferred polling frequency, any other value stops
                                        // it; failures are logged and the scan continues.
                                        if (comm.getParameter("INPUTMODE", "0").equals("1")) {
                                            String url = comm.getParameter("TVTComP3", null);
                                            TVPrefs.mainActivity.startHTTPD(url, TVPrefs.httpInputFrequency);
                                        } else TVPrefs.mainActivity.stopHTTPD();
                                    } catch (Throwable te) { TVLog.e("TVPlayList/playNextElement","FILEINPUT Failed: "+te.toString()); }
                                    break;
                                case TVPlayListManager.TVTCOM_TCPINPUT:
                                    // UDP input
                                    try {
                                        // INPUTMODE "1" starts the input on the PORT parameter,
                                        // any other value stops it; a missing or non-numeric port
                                        // is silently ignored.
                                        if (comm.getParameter("INPUTMODE", "0").equals("1")) {
                                            int port=Integer.parseInt(comm.getParameter("PORT", null));
                                            TVPrefs.mainActivity.startUDPU(port);
                                        } else TVPrefs.mainActivity.stopUDPU();
                                    } catch (Throwable te) { }
                                    break;
                                case TVPlayListManager.TVTCOM_VOLUME: {
                                    // Volume
                                    String strVol=comm.getParameter("TVTComP1",null);
                                    // A missing or non-numeric TVTComP1 sets the volume to 0, so
                                    // "abc" gives setMediaVolume(0).
                                    int iVol=0;
                                    if (strVol!=null) {
                                        try {
                                            iVol=Integer.parseInt(strVol);
                                        } catch (Exception e) { }
                                    }
                                    TVUtils.setMediaVolume(iVol);
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_IPTV:
                                    // IPTV
                                    rootManager.playIPTV(comm, -1);
                                    break;
                                case TVPlayListManager.TVTCOM_MOTIONDETECTION: {
                                    // Motion detection
                                    TVLog.i("TVPlayList/playNextElement","Motion detection");
                                    CamMotionDetector.MotionDetectParameters params=new CamMotionDetector.MotionDetectParameters();
                                    // The idle delay is given in seconds: the default "30" gives
                                    // 30000 ms, and a bad value keeps the detector's own default.
                                    String idleDelay=comm.getParameter("TVTComP1","30");
                                    try {
                                        params.idleDelay=Long.parseLong(idleDelay)*1000;
                                    } catch (Exception e) {
                                        TVLog.e("TVPlayList/playNextElement","Motion detection idle delay is not a number");
                                    }
                                    params.motionMessage=comm.getParameter("TVTComP2","");
                                    params.idleMessage=comm.getParameter("TVTComP3","");
                                    StringHashMap<String,String> args=TVUtils.getParameterArgs(comm.getParameter("TVTComP4",""));
                                    params.hRes=args.getInt("hres",params.hRes);
                                    params.sensibility=args.getInt("sensibility",params.sensibility);
                                    params.amplitude=args.getFloat("amplitude",params.amplitude);
                                    params.mode=args.getString("mode",params.mode);
                                    params.pCentX=args.getFloat("centx",params.pCentX);
                                    params.pCentY=args.getFloat("centy",params.pCentY);
                                    params.pSizeX=args.getFloat("sizex",params.pSizeX);
                                    params.pSizeY=args.getFloat("sizey",params.pSizeY);
                                    params.nbFrames=args.getInt("frames",params.nbFrames);
                                    params.ignoreFrames=args.getInt("skipframes",params.ignoreFrames);
                                    // A non-empty preset overrides hRes and the area values read
                                    // above: the four named presets take pCentX and pCentY 0 and
                                    // sizes 100 at their own hRes, and any other name gives hRes
                                    // 352, pCentX 25 and pSizeX 25.
                                    String preset=args.getString("preset","").toLowerCase();
                                    if (!preset.isEmpty()) {
                                        switch (preset) {
                                            case "fullhd":
                                                params.hRes=1920;
                                                params.pCentX=0.0f;
                                                params.pCentY=0.0f;
                                                params.pSizeX=100.0f;
                                                params.pSizeY=100.0f;
                                                break;
                                            case "halfhd":
                                                params.hRes=960;
                                                params.pCentX=0.0f;
                                                params.pCentY=0.0f;
                                                params.pSizeX=100.0f;
                                                params.pSizeY=100.0f;
                                                break;
                                            case "min":
                                                params.hRes=0;
                                                params.pCentX=0.0f;
                                                params.pCentY=0.0f;
                                                params.pSizeX=100.0f;
                                                params.pSizeY=100.0f;
                                                break;
                                            case "pal":
                                                params.hRes=352;
                                                params.pCentX=0.0f;
                                                params.pCentY=0.0f;
                                                params.pSizeX=100.0f;
                                                params.pSizeY=100.0f;
                                                break;
                                            default:
                                                params.hRes=352;
                                                params.pCentX=25.0f;
                                                params.pCentY=0.0f;
                                                params.pSizeX=25.0f;
                                                params.pSizeY=100.0f;
                                                break;
                                        }
                                    }
                                    // Capture is tied to this list, so stopPlayBack ends it; the
                                    // argument preview=1 makes the last parameter true.
                                    CamMotionDetector.startCapture(TVPrefs.mainActivity,baseLayout,this,params,args.getInt("preview",0)==1);
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_PLAYLISTLOOP:
                                    // Cancels a pending stop, so the list keeps looping past its
                                    // next wrap.
                                    stopNextLoop=false;
                                    break;
                                case TVPlayListManager.TVTCOM_HISENSESHUTDOWN: {
                                    // HiSense shutdown
                                    long upTime=SystemClock.elapsedRealtime();
                                    // Acts only after 300000 ms (5 min) of uptime. Then, once the
                                    // current minute of day (hour*60+minute, 22:45 gives 1365) has
                                    // reached the parsed shutdown minute, a given wake-up time is
                                    // set, followed by a 2.5 s pause, and the device is shut down.
                                    if (upTime>300000) {
                                        TVLog.i("TVPlayList/playNextElement/HiSenseShutdown","Processing HiSense Shutdown command");
                                        String shutdownTime=comm.getParameter("TVTComP1",null);
                                        String wakeUpTime=comm.getParameter("TVTComP2",null);
                                        if (shutdownTime!=null) {
                                            int shutdownMin=TVUtils.getMinFromHHMM(shutdownTime);
                                            if (shutdownMin>=0) {
                                                Calendar now=MyCalendar.getInstance();
                                                int nowMin=now.get(Calendar.HOUR_OF_DAY)*60+now.get(Calendar.MINUTE);
                                                TVLog.i("TVPlayList/playNextElement/HiSenseShutdown",shutdownMin+" <=> "+nowMin);
                                                if (shutdownMin<=nowMin) {
                                                    if ((wakeUpTime!=null)&&(ControlHiSense.setPowerOnTime(wakeUpTime))) {
                                                        TVLog.i("TVPlayList/playNextElement/HiSenseShutdown","Power on time set to "+wakeUpTime);
                                                        TVUtils.threadSleep(2500);
                                                    }
                                                    TVLog.w("TVPlayList/playNextElement/HiSenseShutdown","Shutting down HiSense device"+(wakeUpTime!=null ? ", wake up time "+wakeUpTime : ""));
                                                    ControlHiSense.shutdown();
                                                } else TVLog.i("TVPlayList/playNextElement/HiSenseShutdown","Not shutting down yet");
                                            } else TVLog.i("TVPlayList/playNextElement/HiSenseShutdown","Illegal shutdown time");
                                        } else TVLog.i("TVPlayList/playNextElement/HiSenseShutdown","No shutdown time specified");
                                    } else TVLog.i("TVPlayList/playNextElement/HiSenseShutdown","System not up since long enough yet, waiting "+(300000-upTime)/1000+" seconds");
                                    break;
                                }
                                case TVPlayListManager.TVTCOM_SYNCCOMMAND:
                                    // Command mode synchronisation, by index
                                    syncCmdMode = true;
                                    // Falls through so a command-mode list joins the group like
                                    // WEBSOCKETSYNC; the script version parsed there sets
                                    // syncUseIndex again, and a "master" entry turns command mode
                                    // back off.
                                    syncUseIndex = true;
                                    // Falls through
                                case TVPlayListManager.TVTCOM_WEBSOCKETSYNC: {
                                    TVLog.i("TVPlayList/playNextElement","Web Socket Sync");
                                    // Only a list not yet registered reads the parameters:
                                    // TVTComP2 expected players (0 on error), TVTComP3 wait in ms
                                    // (10000 on error) and TVTComP4 as ";"-separated entries,
                                    // where "ind=2;master" gives script version 2, so names
                                    // instead of positions, and no command mode.
                                    if (socketUser==null) {
                                        try {
                                            expectedSyncPlayers = Integer.parseInt(comm.getParameter("TVTComP2","0"));
                                        } catch (Exception e) { expectedSyncPlayers = 0; }
                                        try {
                                            syncWaitDelay = Long.parseLong(comm.getParameter("TVTComP3", "10000"));
                                        } catch (Exception e) { syncWaitDelay = 10000; }
                                        // Script version (IND/4 params)
                                        int scrVer=1;
                                        // Scan params
                                        {
                                            String p4;
                                            p4 = comm.getParameter("TVTComP4", "");
                                            String[] pS=p4.split(";");
                                            TVLog.i("TVPlayList/playNextElement","WebSocketSync params: "+p4);
                                            for (int i = 0; i < pS.length; i++) if (pS[i].startsWith("ind=")) {
                                                scrVer = TVUtils.getIntFromString(pS[i].substring(4), 1);
                                            } else if (pS[i].startsWith("id=")) {
                                                // Value not used
                                                TVUtils.getIntFromString(pS[i].substring(3), -1);
                                            } else if (pS[i].startsWith("master")) syncCmdMode = false;
                                        }
                                        syncUseIndex=(scrVer==1);

                                        startSynchro(comm.getParameter("TVTComP1",""));
                                        // Once registered, page building stops here and the
                                        // onConnect handler restarts the list in its role; without
                                        // registration the scan goes on.
                                        if (socketUser!=null) {
                                            inPlayNext = false;
                                            return;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (playElement instanceof ELMultiZone) {
                            // A Multizone is played as a controller
                            foundController = true;
                            // A multizone is accepted without creating its view here; its zones
                            // are started after the display pass below.
                            controlElement = playElement;
                            playedIndex = index;
                        } else if (!playElement.isController) {
                            TVLog.i("TVPlayList/playNextElement","Creating view for non-controller "+playElement.getName());
                            // Non-controllers are kept one per class in playList: a different
                            // element of the same class replaces the old one, whose view is
                            // stopped and removed, while the same element is left running
                            // untouched.
                            ELBase foundElement = null;
                            int i;
                            for (i = 0; i < playList.size(); i++) {
                                ELBase el = playList.get(i);
                                if (el.getClass().equals(playElement.getClass())) {
                                    foundElement = el;
                                    break;
                                }
                            }
                            if (!playElement.equals(foundElement)) {
                                // If not the same and not null, destroy view from element and list
                                if (i < playList.size()) {
                                    foundElement.stopView();
                                    final View v = foundElement.getView();
                                    TVLog.i("TVPlayList/playNextElement","Removing old view for "+foundElement.getName());
                                    (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                        @Override
                                        public void onRunOnUIThread() {
                                            myLayout.removeView(v);
                                        }
                                    })).startOnUiAndWait();
                                    playList.remove(i);
                                }
                                // If overlay with position=0, don't create the view now
                                int position = 0;
                                boolean isOv = (playElement instanceof ELOv);
                                if (isOv) position = ((ELOv) (playElement)).position;
                                // Elements created here join playList, and an ELOverlayMedia among
                                // them becomes the interactiveOverlay that stopPage stops and
                                // getInteractiveOverlay returns.
                                if ((position > 0) || (!isOv)) {
                                    createView(playElement);
                                    playList.add(playElement);
                                    // Save link to the overlay
                                    if (playElement instanceof ELOverlayMedia) interactiveOverlay = playElement;
                                }
                                if (playElement instanceof ELAircast) {
                                    TVLog.i("TVPlayList/playNextElement","Setting aircast overlay for playlist "+getName());
                                    // With aircast mode 1, randomizePlayList shuffles the elements
                                    // after the current position.
                                    aircast=(ELAircast)playElement;
                                    // Randomize indexes from the actual playing one
                                    if (aircast.mode==1) randomizePlayList(index+1);
                                }
                            }
                        } else {
                            // A master in a group announces each controller before showing it,
                            // sending the position or the name with backslashes turned into £ and
                            // waiting for a cmd 112 reply; a new round also resets the MEDIAREADY
                            // count. A socket exception is only logged and the page is shown
                            // anyway.
                            if ((socketUser!=null)&&(syncGroupName!=null)&&(isSyncMaster())) {
                                // Master sends the element to play to the slaves
                                JSONObject command=new JSONObject();
                                try {
                                    nbReadyPlayers=0;
                                    command.put("cmd", 104);
                                    command.put("id", TVPrefs.lastDeviceID);
                                    command.put("playListId", uniqueID);
                                    command.put("groupName", syncGroupName);
                                    command.put("msg", syncUseIndex ? "index="+index : playElement.getName().replaceAll("\\\\","£"));
                                    TVLog.i("TVPlayList/playNextElement",command.toString());
                                    JSONObject ret=socketUser.socketClient.sendCommandAndWait(socketUser,command,112);
                                    int status;
                                    if (ret!=null) {
                                        TVLog.i("TVPlayList/playNextElement",ret.toString());
                                        status=ret.getInt("msg");
                                    } else status=-1;
                                    // 2: we are no longer master, 3: synchronisation lost
                                    if (status==2) {
                                        // Losing the master role turns this player into a slave
                                        // and restarts it on a new thread, leaving this page
                                        // unbuilt.
                                        setSyncMaster(false);
                                        stopAllAndResume();
                                        inPlayNext=false;
                                        return;
                                    }
                                    if ((ret==null)||(status==3)) {
                                        TVLog.w("TVPlayList/playNextElement","Sync status: "+ret+" - "+status);
                                        TVUtils.saveWatchdogLog("WebSocket master synchronization lost: "+(ret==null ? "null" : "status=3"));
                                        stopAllAndResume(true);
                                        inPlayNext=false;
                                        return;
                                    }
                                } catch (Exception e) {
                                    TVLog.e("TVPlayList/playNextElement","Websocket error: "+e.toString());
                                }
                            }
                            TVLog.i("TVPlayList/playNextElement","Creating view for controller media "+playElement.getName());
                            // A controller whose view cannot be created is not accepted and the
                            // scan moves on, although playedIndex already points at it; the
                            // previous controller is stopped only once the new view exists.
                            playerVideoSurface = createView(playElement);
                            if (playerVideoSurface != null) {
                                TVLog.i("TVPlayList/playNextElement","View created for "+playElement.getName());
                                if (actualElement != null) actualElement.stopView();
                                controlElement = playElement;
                                foundController = true;
                            }
                            playedIndex = index;
                        }
                    }
                    // index ends one past the element handled; it wraps only while still
                    // searching, so a controller at the last position leaves it equal to
                    // getNumberToPlay until the wrap further down.
                    index++;
                    if ((!foundController) && (index >= getNumberToPlay())) index = 0;
                    // Back at the start means a full pass without an accepted controller; the page
                    // is built from what was found and pageEndCallback retries after 1 s.
                    if (index == oldIndex) {
                        // A full scan has not found any controllers
                        TVLog.i("TVPlayList/playNextElement", "Playlist " + name + " has no controllers");
                        break;
                    }
                } while (!foundController);

                TVLog.i("TVPlayList/playNextElement","Building Display List of "+getName());
                // Must run before actualElementView is replaced: it records the outgoing page,
                // which clearDisplayList removes after the new views are shown.
                buildDisplayList();
                TVLog.i("TVPlayList/playNextElement","Switching to new view");
                actualElementView = playerVideoSurface;
                oldActualElement=actualElement;
                actualElement = controlElement;
                // Aircast
                if ((aircast!=null)&&(actualElement!=null)) {
                    // Publishes title and comment of the new controller and of the next controller
                    // still to play, searching from index with wrap; without one the next values
                    // are emptied.
                    TVPrefs.variables.put("AIRCAST_ACTUAL_TITLE",actualElement.mediaTitle);
                    TVPrefs.variables.put("AIRCAST_ACTUAL_COMMENT",actualElement.mediaComment);
                    ELBase next=getNextControlElement();
                    if (next!=null) {
                        TVPrefs.variables.put("AIRCAST_NEXT_TITLE",next.mediaTitle);
                        TVPrefs.variables.put("AIRCAST_NEXT_COMMENT",next.mediaComment);
                    } else {
                        TVPrefs.variables.put("AIRCAST_NEXT_TITLE","");
                        TVPrefs.variables.put("AIRCAST_NEXT_COMMENT","");
                    }
                }

                /*
                ** Launch all visible views
                */

                int ind = oldIndex;
                // Second pass over the same range, from oldIndex up to but not including index,
                // wrapping at getNumberToPlay: from 3 to 1 with 5 elements it visits 3, 4 and 0.
                // Views without a parent go in at child position 0, beneath the outgoing page, and
                // are started; views already on screen keep running.
                do {
                    final ELBase el = elementList.get(ind);
                    final View v = el.getView();
                    if (v != null) {
                        // Put the new View in the playListView (avoid overlay if already displayed)
                        if (v.getParent() == null) {
                            TVLog.i("TVPlayList/playNextElement","Displaying "+el.getName());
                            (new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                @Override
                                public void onRunOnUIThread() {
                                    try {
                                        myLayout.addView(v,0);
                                    } catch (Exception e) {
                                        TVLog.e("TVPlayList/playNextElement", "View " + v.getContentDescription() + " class " + v.getClass() + " can't be added: " + e.toString());
                                    }
                                }
                            })).startOnUiAndWait();
                            // startView on display
                            startView(el);
                        } else {
                            TVLog.i("TVPlayList/playNextElement","Skipping addition of the view of "+el.getName()+", already on screen");
                            // However, if Overlay, restart it at playNext time
                            if ((el instanceof ELOverlayMedia)&&(!((ELOverlayMedia)el).getVisibility())) {
                                // A hidden overlay that is due is started again; one outside its
                                // schedule is removed on the UI thread and loses its view.
                                if (el.shouldPlayNow(false)) {
                                    TVLog.i("TVPlayList/playNextElement","Restarting Overlay");
                                    el.startView();
                                } else {
                                    TVLog.i("TVPlayList/playNextElement","Overlay outside of broadcasting restrictions");
                                    myLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            myLayout.removeView(v);
                                            el.elementView=null;
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        // Elements without a view that manage their own are started or removed
                        // according to their schedule.
                        if (el.autoManagesView) {
                            if (el.shouldPlayNow(false)) {
                                TVLog.i("TVPlayList/playNextElement", "Auto Managed View starting for " + el.getName());
                                el.startView();
                            } else {
                                TVLog.i("TVPlayList/playNextElement", "Auto Managed View ending for " + el.getName());
                                el.removeView();
                            }
                        } else
                            TVLog.i("TVPlayList/playNextElement", "Cant't display " + el.getName() + ", view is null");
                    }

                    // The end checks run before and after the wrap, so both stopping points, index
                    // and oldIndex, are caught even when one of them is 0.
                    ind++;
                    if (ind == index) break;
                    if (ind == oldIndex) break;
                    if (ind >= getNumberToPlay()) ind = 0;
                    if (ind == index) break;
                    if (ind == oldIndex) break;
                } while (true);

                // If I am a MultiZoneView, play all its zones

                if (actualElement instanceof ELMultiZone) {

                    final ELMultiZone mzone = (ELMultiZone) actualElement;

                    mzone.lastPlayed = (new MyDate());

                    // The zone lists are started from the last zone down, each on its own thread
                    // from index 0, with this layout as their parent and this list as parent of
                    // their ELMZEnd elements. A non-looping multizone passes stopNextLoop true, so
                    // its zones stop after one pass.
                    createView(mzone);
                    for (int z = mzone.zones - 1; z >= 0; z--) {
                        int zone = z;
                        // MZB swaps the first two zones
                        if (mzone.isMZB()) {
                            // Only the start order changes: with 3 zones it is 2, 1, 0 normally
                            // and 2, 0, 1 for MZB.
                            if (z == 0) zone = 1;
                            else if (z == 1) zone = 0;
                        }
                        if (mzone.playLists[zone] != null) {
                            TVLog.i("TVPlayList/playNextElement", "Starting playlist " + mzone.playLists[zone].getName() + "(" + mzone.playLists[zone].w + "x" + mzone.playLists[zone].h + ") of multizone");

                            setMZEndOwner(mzone.playLists[zone]);

                            mzone.playLists[zone].baseLayout = myLayout;
                            // Restart the zone list from its first element
                            mzone.playLists[zone].resetIndex();
                            final TVPlayList mzPl = mzone.playLists[zone];
                            final boolean doorBack = !mzone.loop;
                            Thread mzPlayThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mzPl.startPlayBack(doorBack);
                                }
                            });
                            mzPlayThread.start();
                        }
                    }
                }

                TVLog.i("TVPlayList/playNextElement/waiting", "Waiting for all elements to be ready for "+getName());
                if (actualElement!=null) {
                    // Wait at most 10s for the first page
                    long loopTime = System.currentTimeMillis();
                    // Waits in 10 ms steps for the controller's first page, giving up after 10 s
                    // and going on with the switch regardless.
                    while (!actualElement.isFirstPageReady()) {
                        if ((System.currentTimeMillis() - loopTime) < (10000)) {
                            TVUtils.threadSleep(10);
                        } else break;
                    }
                }
                firstElementStarted=true;
                TVLog.i("TVPlayList/playNextElement/waiting", "All elements are ready, switching to new page for "+getName());

                // The outgoing page transitions for 2 s before removal; in a group only when
                // syncTransitions is set, and never when the new controller is an ELVideo.
                if (((syncGroupName==null)||(TVPrefs.syncTransitions))&&(transitionFamily != null)&&(!(actualElement instanceof ELVideo))) {
                    TVLog.i("TVPlayList/playNextElement", "Transition: " + transitionFamily);
                    transitionDisplayList(transitionFamily, 2000);
                    try {
                        Thread.sleep(2000);
                    } catch (Throwable te) {
                    }
                }

                TVLog.i("TVPlayList/playNextElement", "Clearing Display List of " + getName());
                // Removes the outgoing page and stops a previous multizone.
                clearDisplayList();

                // If I received a saved index for resume
                if (savedIndex>=0) {
                    TVLog.i("TVPlayList/playNextElement", "Saved index " + savedIndex + ", resuming at next element");
                    // Consumes the index saved by resumePlayBack, so only one page plays out of
                    // order.
                    index = savedIndex;
                    savedIndex = -1;
                }

                // Wraps an index left one past the end: a controller at position 4 of 5 leaves 5,
                // stored here as 0.
                if (index >= getNumberToPlay()) {
                    TVLog.i("TVPlayList/playNextElement", "Looping playList " + name);
                    index = 0;
                }
                TVUtils.collectGarbage();

                // Cleared before the retry thread starts, so its pageEndCallback does not wait on
                // this scan.
                inPlayNext = false;
                // Without a controller, a new thread waits 1 s and calls pageEndCallback, which on
                // a master scans again from the current index.
                if (!foundController) {
                    Runnable playEndTask=new Runnable() {
                        @Override
                        public void run() {
                            try { Thread.sleep(1000); } catch (Throwable te) { }
                            pageEndCallback();
                        }
                    };
                    Thread t=new Thread(playEndTask);
                    t.start();
                }
            } else inPlayNext = false;
        } else {
            // A list with no elements or no controller sleeps 1 s on this thread, clears
            // inPlayNext and reports a loop through loopCallback.
            TVLog.i("TVPlayList/playNextElement", "No control element in " + getName());
            TVUtils.threadSleep(1000);
            inPlayNext = false;
            loopCallback();
        }
    }

}
