/*
 * Holds a room's mask bitmap with its rectangle x1,y1 to x2,y2 in the parent image, plus id, name,
 * storey and occupancy. Negative ids mark the non-room masks named by the constants. The cropping
 * constructor keeps only the cut-out and recycles the parent bitmap, and finalize recycles the
 * mask bitmap if it is still live.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;

class RoomMask {
    static final int MASK_LAYOUT = -1;
    static final int MASK_WAYFINDING = -2;
    static final int MASK_HEREICON = -3;
    final String tag;
    Bitmap bmp;
    int x1;
    int y1;
    int x2;
    int y2;
    int storeyID;
    final int roomID;
    String roomName = null;
    final ELDesign.DesignPlayer player;
    boolean occupied;

    /**
     * Uses the whole bitmap, with the rectangle covering its full size.
     */
    public RoomMask(ELDesign.DesignPlayer player, Bitmap bitmap, int id, String tag) {
        this.player = player;
        this.tag = tag;
        this.bmp = bitmap;
        this.x1 = 0;
        this.y1 = 0;
        this.x2 = bmp.getWidth();
        this.y2 = bmp.getHeight();
        this.occupied = false;
        this.roomID = id;
    }
    public RoomMask(ELDesign.DesignPlayer player, Bitmap parentBmp, int x1, int y1, int x2, int y2, int id, String roomName, boolean occupied, String tag) {
        this.player = player;
        this.tag = tag;
        this.roomName = null;
        if (TVLog.logLevel >= 2) TVLog.i(tag, "Mask for room "+id);
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        // In the usual case the crop is a new bitmap, and the parent is then recycled, so callers
        // must not use parentBmp afterwards. When createBitmap hands back the parent itself, as
        // for a full-size crop, it is kept and the rectangle is reset to its full bounds.
        bmp = Bitmap.createBitmap(parentBmp, x1, y1, x2-x1, y2-y1);
        if (bmp != null && bmp != parentBmp) {
            parentBmp.recycle();
        } else {
            bmp = parentBmp;
            this.x1 = 0; this.y1 = 0; this.x2 = parentBmp.getWidth(); this.y2 = bmp.getHeight();
        }
        this.roomID = id;
        this.roomName = roomName;
        this.occupied = occupied;
    }

    @Override
    protected void finalize() {
        if (TVLog.logLevel >= 2) TVLog.i(tag, "Finalize mask "+roomID);
        if (bmp != null) {
            if (!bmp.isRecycled()) {
                bmp.recycle();
                if (TVLog.logLevel >= 2)
                    TVLog.i(tag, "Recycling bitmap of "+roomID+": "+bmp.isRecycled());
            }
            bmp = null;
        }
    }
}
