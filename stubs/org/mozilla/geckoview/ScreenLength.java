package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's ScreenLength (not served by any registry here): only the members this
 * project calls. A length as a value and a unit: pixels, or a multiple of the document's height.
 * The field name mValue matters: a caller sets it through reflection.
 */
public class ScreenLength {
    private static final int PIXELS = 0;
    private static final int DOCUMENT_HEIGHT = 1;

    private final int type;
    private double mValue;

    private ScreenLength(double value, int type) {
        this.mValue = value;
        this.type = type;
    }

    public static ScreenLength fromPixels(double pixels) {
        return new ScreenLength(pixels, PIXELS);
    }

    /** The bottom of the document: 1.0 times its height. */
    public static ScreenLength bottom() {
        return new ScreenLength(1.0, DOCUMENT_HEIGHT);
    }

    @Override
    public String toString() {
        return mValue + (type == PIXELS ? "px" : " x document height");
    }
}
