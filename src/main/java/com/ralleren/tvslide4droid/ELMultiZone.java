/*
 * Splits the screen into a fixed number of zones, each running its own playlist, and drives them
 * as one element. addPlayList fills each zone with a playlist and its rectangle in design
 * coordinates. init and ready forward to every element of every zone, and init also makes sure
 * zone 0 ends with an ELMZEnd marker. prepareView scales the rectangles once from the design size
 * to the parent playlist size. Key actions go to the current element of each zone, and removeView
 * tears down the views on the UI thread and stops the playlists on a worker thread, zone 0 last.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.KeyEvent;

import java.lang.reflect.Method;

public class ELMultiZone extends ELBase {

    private static final String TAG = "ELMultiZone";
    /**
     * Characters used by getStatus for the border and the empty cells of the text preview, which
     * is PREVIEW_HEIGHT rows tall.
     */
    static final char WALL='*';
    static final char SPAC=' ';
    static final int PREVIEW_HEIGHT=30;


    /**
     * Design size in which the zone rectangles are expressed; prepareView divides by these, so
     * they must be non-zero.
     */
    public int w,h;
    public int zones;
    public TVPlayList [] playLists;
    /**
     * Per-zone playlist that, when set, takes over from playLists for key actions and is stopped
     * and cleared along with them; this class only reads or clears it.
     */
    public TVPlayList [] tempList;
    /**
     * Guards the one-time rescale in prepareView; without it each call would scale already scaled
     * rectangles again.
     */
    private boolean prepared=false;
    public boolean loop=false;
    private boolean isMZB;


    ELMultiZone(int sizeWidth, int sizeHeight, int count, long duration, boolean isMZB) {
        super(null, "Multizone", false);

        this.isMZB = isMZB;
        w = sizeWidth;
        h = sizeHeight;
        zones = count;
        this.duration = duration;

        // Both arrays have one slot per zone; an empty slot means the zone has no content and is
        // skipped everywhere.
        playLists = new TVPlayList [zones];
        tempList = new TVPlayList [zones];
        for (int l=0; l<zones; l++)
        {
            playLists[l]=null;
            tempList[l]=null;
        }
        TVLog.i(TAG, "Multizone size "+w+", "+h+" with "+count+" zones, type "+(isMZB ? "background" : "normal")+", duration "+duration);

    }

    ELMultiZone(int sizeWidth, int sizeHeight, int count, boolean isMZB) { this(sizeWidth, sizeHeight, count, 0, isMZB); }


    public boolean isMZB() { return isMZB; }

    @Override
    public boolean init(TVPlayList parentList)
    {
        if (super.init(parentList))
        {
            // When zone 0's last element is not an ELMZEnd, one is appended, tied to this
            // multizone and to the parent list, and loop is set.
            if (playLists[0]!=null)
            {
                if (!(playLists[0].elementList.getLast() instanceof ELMZEnd))
                {
                    TVLog.w(TAG, "No MZEND in main playlist");
                    loop=true;
                    ELMZEnd end = new ELMZEnd();
                    end.setParent(parentList);
                    end.setMultiZone(this);
                    playLists[0].elementList.add(end);
                }
            }

            // Init all the internal playlists
            for (int l = 0; l < zones; l++) {
                if (playLists[l] != null) {
                    // Each element is initialised against its own zone playlist, not against the
                    // parent list.
                    for (int e = 0; e < playLists[l].elementList.size(); e++ )
                        playLists[l].elementList.get(e).init(playLists[l]);
                } else
                    TVLog.w(TAG, "Warning, zone "+l+" has no content");
            }
        }
        // Returns true whether or not the parent init succeeded; the zones are only initialised
        // when it did.
        return true;
    }

    @Override
    public boolean ready()
    {
        if (super.ready()) {

            // Prepare all the internal playlists
            for (int l = 0; l < zones; l++) {
                if (playLists[l] != null) {
                    for (int e = 0; e < playLists[l].elementList.size(); e++ )
                        playLists[l].elementList.get(e).ready();
                } else
                    TVLog.w(TAG, "Warning, zone "+l+" has no content");
            }
        }
        return true;
    }



    @Override
    public boolean prepareView(TVPlayList parentList)
    {
        super.prepareView(parentList);

        // Adapt the size of the playlists to the actual screen size
        if (!prepared)
        {
            for (int l = 0; l < zones; l++) {
                if (playLists[l] != null) {

                    // Scale factors from design size to parent size: for a 1920x1080 design in a
                    // 1280x720 parent both are 0.667, so a zone at (960, 0) sized 960x540 becomes
                    // (640, 0) sized 640x360. Adding 0.5 before the int cast rounds to the nearest
                    // pixel.
                    float coeffX = parentList.w / (float)w;
                    float coeffY = parentList.h / (float)h;

                    int x = playLists[l].x;
                    int y = playLists[l].y;
                    int width = playLists[l].w;
                    int height = playLists[l].h;

                    // Round the playlist position and size
                    playLists[l].setPosition(
                            (int)(x*coeffX+0.5),
                            (int)(y*coeffY+0.5),
                            (int)(width*coeffX+0.5),
                            (int)(height*coeffY+0.5)
                    );
                }
            }
            prepared = true;
        }
        return true;
    }


    @Override
    public boolean isFirstPageReady()
    {
        // True only once every zone that has a playlist has started its first element; empty zones
        // do not hold it back.
        for (int l=0; l<zones; l++)
            if (playLists[l]!=null && !playLists[l].isFirstElementStarted()) return false;
        return true;
    }


    /**
     * Removing the views is posted to the UI thread without waiting, and stopping runs on a new
     * thread, so both may still be running when this method returns.
     */
    public void stopPlayBack()
    {
        TVLog.i(TAG, "stopPlayBack");

        // Dispose the views
        TVPrefs.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int l = 0; l < zones; l++) {
                    TVPlayList playList = playLists[l];
                    if (playList != null) {
                        TVBaseLayout parent = playList.getParentLayout();
                        if (parent!=null)
                            parent.removeView(playList.getBaseLayout());
                        else
                            TVLog.w(TAG, "Playlist "+playList.getName()+" without parent view !");
                    }
                }
            }
        });

        // Stop the playlists in a separate thread
        (new Thread(new Runnable() {
            public void run() {
                // Zones are stopped from the highest index down to 1, then zone 0, and each zone's
                // temporary list is stopped and cleared after its playlist.
                for (int l = zones - 1; l > 0; l--) {
                    TVLog.i(TAG, "Stopping list " + l);
                    if (playLists[l] != null)
                        playLists[l].stopPlayBack(true);
                    if (tempList[l] != null) {
                        tempList[l].stopPlayBack(true);
                        tempList[l] = null;
                    }
                }
                TVLog.i(TAG, "Stopping list 0");
                if (playLists[0] != null)
                    playLists[0].stopPlayBack(true);
                if (tempList[0] != null) {
                    tempList[0].stopPlayBack(true);
                    tempList[0] = null;
                }
                TVLog.i(TAG, "All lists stopped");
            }
        })).start();
        TVLog.i(TAG, "stopPlayBack done");
    }


    /**
     * Only acts when a script is given. For each zone it picks the temporary list if set, else the
     * playlist, and looks up by reflection a public receiveKeyAction with the same four parameter
     * types on that list's current element. Elements without that method throw
     * NoSuchMethodException, which is ignored, so they are skipped. The others get the call on a
     * new thread each, and any error there is only logged.
     */
    public void receiveKeyAction(final int action, final KeyEvent event, final String actualScript, String trigger)
    {
        if (actualScript!=null) {
            // Send the key action to all the running elements
            TVLog.i(TAG + "/receiveKeyAction", "Received key action: " + actualScript);
            for (int l = 0; l < zones; l++) {
                TVPlayList actualList = null;
                if (tempList[l] != null)
                    actualList = tempList[l]; // Already a temp list : use it
                else if (playLists[l] != null)
                    actualList = playLists[l]; // Use the original playlist

                if (actualList != null) {
                    final ELBase el = actualList.getActualElement();
                    if (el != null) {
                        TVLog.i(TAG + "/receiveKeyAction", "Sending " + actualScript + " to zone " + l + " element " + TVUtils.getClassEnd(el.getClass().toString()) + " - " + el.getName());
                        try {
                            final Method receiveKeyAction = el.getClass().getMethod("receiveKeyAction", int.class, KeyEvent.class, String.class, String.class);

                            if (receiveKeyAction != null) {
                                // Execute in another thread
                                (new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            receiveKeyAction.invoke(el, action, event, actualScript, trigger);
                                        } catch (Throwable th) { TVLog.e(TAG + "/receiveKeyAction", th.toString()); }
                                    }
                                })).start();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void removeView()
    {
        super.removeView();
        // Removing the view also stops playback in all zones.
        stopPlayBack();
    }


    /**
     * Indexes at or above zones are ignored. Only zone 0 is created with the true flag and takes
     * the manager of parent, so parent must be non-null for index 0. The rectangle is stored in
     * design coordinates and scaled later by prepareView.
     */
    public void addPlayList(TVBaseLayout baseLayout, int x, int y, int width, int height, int idx, TVPlayList parent)
    {
        if (idx<zones)
        {
            if (idx==0) {
                playLists[idx] = new TVPlayList("MZ" + Integer.toString(idx), baseLayout, true);
                playLists[idx].setManager(parent.getManager());
            }
            else
            {
                playLists[idx] = new TVPlayList("MZ" + Integer.toString(idx), baseLayout, false);
            }

            playLists[idx].x = x;
            playLists[idx].y = y;
            playLists[idx].w = width;
            playLists[idx].h = height;
        }
    }


    /**
     * Fills the inclusive cell range with c after clamping both corners into the grid, never
     * letting the far corner fall before the near one: in a 106 by 30 grid, (100, 25) to (120, 40)
     * becomes (100, 25) to (105, 29).
     */
    private void rectangle(char [][] zone, int x, int y, int xx, int yy, char c) {
        // Check boundaries
        int ww = zone[0].length-1;
        int hh = zone.length-1;
        x = Math.max(0, Math.min(x, ww)); y = Math.max(0, Math.min(y, hh));
        xx = Math.max(x, Math.min(xx, ww)); yy = Math.max(y, Math.min(yy, hh));

        TVLog.i(TAG,"Rect: ("+x+", "+y+") to ("+xx+", "+yy+") in ("+zone[0].length+", "+zone.length+") with "+c);

        for (int i=x; i<=xx; i++)
            for (int j=y; j<=yy; j++)
                zone[j][i]=c;
    }

    @Override
    public String getInfo() {
        String msg = super.getInfo();

        // Appends one indented line for each zone whose playlist has a current element.
        for (int l = 0; l < zones; l++) {
            if (playLists[l] != null) {
                ELBase el = playLists[l].getActualElement();
                if (el != null) {
                    msg += "\n  "+playLists[l].getName()+": "+el.getInfo();
                }
            }
        }

        return msg;
    }


    @Override
    public String getStatus() {

        String text="Multizone with "+zones+" zones.\n\n";

        // Text preview of the zones, twice as many columns as the ratio since characters are taller than wide
        Point realSize = new Point(playList.w,playList.h);
        // A 1920x1080 playlist gives 60*1920/1080 = 106 columns, and coeff maps each zone's
        // position and size from pixels to preview cells. This reads playList from the base class,
        // which must already be set.
        int previewWidth = 60 * realSize.x / realSize.y;
        PointF coeff=new PointF(previewWidth/(float)realSize.x,ELMultiZone.PREVIEW_HEIGHT/(float)realSize.y);

        char [][] zone = new char[ELMultiZone.PREVIEW_HEIGHT][previewWidth];

        for (int i=0; i<previewWidth; i++)
            for (int j=0; j<ELMultiZone.PREVIEW_HEIGHT; j++)
                if (i==0||i==previewWidth-1||j==0||j==ELMultiZone.PREVIEW_HEIGHT-1) zone[j][i]=ELMultiZone.WALL;
                else zone[j][i]=ELMultiZone.SPAC;

        for (int l=0; l<zones; l++) {
            if (playLists[l] != null) {
                // Zones 0 to 9 are labelled by digit and zone 10 onwards by letter starting at A;
                // zones drawn later overwrite earlier ones where they overlap.
                char id = (char)(l<10 ? '0' + l : 'A' + l - 10);
                int xx = (int) (playLists[l].x * coeff.x);
                int yy = (int) (playLists[l].y * coeff.y);
                rectangle(zone, xx, yy, xx + (int) (playLists[l].w * coeff.x), yy + (int) (playLists[l].h * coeff.y), id);
            }
        }

        for (int j=0; j<ELMultiZone.PREVIEW_HEIGHT; j++)
            text=text+new String(zone[j])+"\n";
        text += "\n";

        // Then one block per zone, giving its rectangle in pixels and the status of its current
        // element; an empty zone gets only its number.
        for (int l=0; l<zones; l++)
        {
            text += "Zone "+l;
            if (playLists[l]!=null)
            {
                text +=" ("+playLists[l].x+", "+playLists[l].y+") - ("+playLists[l].w+", "+playLists[l].h+")\n";
                ELBase el = playLists[l].getActualElement();
                if (el!=null)
                    text +=el.getStatus();
            }
            else
                text +="\n";
            text +="\n\n";
        }
        return text;
    }
}
