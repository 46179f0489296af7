package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's StorageController (not served by any registry here): only the members this
 * project calls. No page is ever rendered, so no cookies, cache or site data are ever stored.
 */
public class StorageController {

    StorageController() {
    }

    /** flags: the kinds of data to clear (a bit mask). Nothing is stored, so this completes at once. */
    public GeckoResult<Void> clearData(long flags) {
        return GeckoResult.fromValue(null);
    }
}
