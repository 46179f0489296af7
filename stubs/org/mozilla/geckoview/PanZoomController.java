package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's PanZoomController (not served by any registry here): only the members this
 * project calls. No page is rendered, so there is nothing to scroll.
 */
public class PanZoomController {

    PanZoomController() {
    }

    public void scrollTo(ScreenLength width, ScreenLength height) {
    }
}
