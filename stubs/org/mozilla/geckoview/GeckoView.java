package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for GeckoView's GeckoView (not served by any registry here): only the members this
 * project calls. A plain, empty FrameLayout that holds the session shown in it; with no browser
 * engine, nothing is drawn.
 */
public class GeckoView extends FrameLayout {
    private GeckoSession session;
    private final PanZoomController panZoomController = new PanZoomController();

    public GeckoView(Context context) {
        super(context);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    /** Detaches the session from the view and returns it (null when there was none). */
    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    /** The kind of surface to draw on; there is nothing to draw, so the choice has no effect. */
    public void setViewBackend(int backend) {
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }
}
