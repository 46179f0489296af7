/*
 * Plays pages of an overlay design as playback progress crosses two thresholds. Page 0 plays when
 * the position first reaches afterStart, and page 1 plays when it reaches beforeEnd before the
 * end. previousPos makes each threshold fire once per forward crossing, and clear resets it.
 */
package com.ralleren.tvslide4droid;

public class ELAircast extends ELOverlayMedia {

    static final String TAG = "ELAircast";

    int afterStart, beforeEnd, mode;
    long previousPos = 0;

    public ELAircast(String id, String fileName, TVPlayList playList, int afterStart, int beforeEnd, int mode) {
        super(id, fileName, "", playList, 0);
        this.afterStart = afterStart;
        this.beforeEnd = beforeEnd;
        this.mode = mode;
    }

    @Override
    public void startView() {
        if (elementView != null)
            elementView.post(new Runnable() {
                public void run() {
                    elementView.bringToFront();
                }
            });
    }

    public void playPage(int page) {
        setVisibility(true);
        overlayList.stopPlayBack(false);
        // Only the first overlay element is tried, and playback restarts only if it is an ELDesign
        // that accepts the page.
        ELBase el = overlayList.elementList.get(0);
        if (el instanceof ELDesign && ((ELDesign) el).setPlayedPage(page)) {
            TVLog.i(TAG, "Playing design page " + page);
            overlayList.startPlayBack(true);
        }
     }

    public void onProgress(float progress, long length) {
        // Example: progress 0.5 with length 120000 gives pos 60 and endPos 120 minus beforeEnd.
        long pos = (long) (progress * (float) length / 1000f),
             endPos = (long) ((float) length / 1000f) - beforeEnd;

        if (previousPos < afterStart && pos >= afterStart) {
            TVLog.i(TAG, "Playing After Start Page (0)");
            playPage(0);
        }

        if (previousPos < endPos && pos >= endPos) {
            TVLog.i(TAG, "Playing Before End Page (1)");
            playPage(1);
        }

        previousPos = pos;
    }

    public void clear() {
        overlayList.stopPlayBack(false);
        previousPos = 0;
    }

}
