/*
 * Caches Typeface objects loaded from font files, keyed by file path, so each file is read only
 * once until freeTypeFaces empties the cache. Every access is synchronized on the shared list.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Typeface;

import java.util.ArrayList;

public class TVFontCollection {
    private static final String TAG = "TVFontCollection";

    static private class TVFont {
        String fileName;
        Typeface typeFace;
    }

    static final ArrayList<TVFont> fonts = new ArrayList<>();

    /**
     * Searches the cache linearly by path. A file that fails to load returns null and is not
     * cached, so later calls try loading it again.
     */
    public static Typeface getTypeFace(String fileName) {
        synchronized (fonts) {
            Typeface face = null;
            for (int i = 0; i < fonts.size(); ++i) {
                if (fonts.get(i).fileName.equals(fileName)) {
                    return fonts.get(i).typeFace;
                }
            }
            try {
                face = Typeface.createFromFile(fileName);
            } catch (Exception e) {
                TVLog.e(TAG, e.toString());
            }
            if (face != null) {
                TVFont font = new TVFont();
                font.fileName = fileName;
                font.typeFace = face;
                fonts.add(font);
            } else {
                TVLog.e(TAG, "Failed to create typeface from file " + fileName);
            }
            return face;
        }
    }

    /**
     * Drops all cached faces, so the next getTypeFace call for any file loads it anew.
     */
    static void freeTypeFaces() {
        TVLog.i(TAG,"Freeing fonts");
        synchronized (fonts) {
            fonts.clear();
        }
    }
}
