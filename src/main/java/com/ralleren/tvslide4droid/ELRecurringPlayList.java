/*
 * Refers to another playlist by name with a recurring delay and an offset taken from the page
 * duration. init looks that playlist up through the playlist manager when none was passed in, and
 * always returns true.
 */
package com.ralleren.tvslide4droid;

public class ELRecurringPlayList extends ELBase
{
    private static final String TAG = "ELRecurringPlayList";
    long recurringDelay = 0;
    long recuringOffset = 0;
    long startTime;
    /**
     * Declared here, this field hides the inherited playList field, so the lookup in init fills
     * this one and not the inherited one.
     */
    TVPlayList playList = null;
    String listName;

    public ELRecurringPlayList(String fileName, TVPlayList dummyList,
                               String listName, long recurDelay, long pageduration)
    {
        super(fileName, "ELRecurringPlayList " + listName, false);

        this.playList = dummyList;
        this.listName = listName;
        recurringDelay = recurDelay;
        recuringOffset = pageduration;
        TVLog.i(TAG, this.listName + " - " + recurringDelay + " - " + recuringOffset);
    }

    @Override
    public boolean init(TVPlayList list)
    {
        if (super.init(list))
        {
            if (playList == null)
            {
                TVPlayListManager manager = TVPrefs.mainActivity.baseListManager;
                if (manager != null)
                {
                    playList = manager.getSpecificList(listName);
                }
            }
        }
        return true;
    }
}
