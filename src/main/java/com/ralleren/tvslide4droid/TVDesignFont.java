/*
 * Holds up to four font file paths for the normal, bold, italic and bold-italic styles of a design
 * font, with a lookup that returns the first one set in that order, or null if none is set.
 */
package com.ralleren.tvslide4droid;

public class TVDesignFont {
    String normalFont = null;
    String boldFont  = null;
    String italicFont = null;
    String boldItalicFont = null;


    public String getFirstValidFile () {

        if (this.normalFont != null) {
            return this.normalFont;
        }
        if (this.boldFont != null) {
            return this.boldFont;
        }
        if (this.italicFont != null) {
            return this.italicFont;
        }
        if (this.boldItalicFont != null) {
            return this.boldItalicFont;
        }


        return null;
    }

    @Override
    public String toString () {
        // Unset entries print as null.
        return this.normalFont + " - " + this.boldFont + " - " + this.italicFont + " - " + this.boldItalicFont;
    }

}
