/*
 * Keeps five integers, copied unchanged from the constructor, on top of an ELBase built from the
 * caller's image type.
 */
package com.ralleren.tvslide4droid;

public class ELPlayList extends ELBase {
    public int x;
    public int y;
    public int w;
    public int h;
    public int n;

    ELPlayList(String image_type, int x, int y, int w, int h, int n) {
        // ELBase always gets "Playlist" and false here, so callers choose only the image type.
        super(image_type,"Playlist", false);
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.n = n;
    }
}
