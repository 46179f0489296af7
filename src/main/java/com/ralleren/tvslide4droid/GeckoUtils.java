/*
 * Lazily builds one shared GeckoRuntime from the cookie mode in TVPrefs and fixed display, font
 * and JavaScript settings, then returns that same instance on every later call. The cookie mode is
 * read only on the first call, so changing TVPrefs.cookieMode later does not affect the runtime
 * already created.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;

import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;

public class GeckoUtils {
    private static final String TAG = "GeckoUtils";

    /**
     * Created on the first request and never cleared; access is guarded by the class lock that the
     * synchronized getter takes.
     */
    private static GeckoRuntime geckoRuntime;

    public static synchronized GeckoRuntime getGeckoRuntime(Context appContext) {
        if (geckoRuntime == null) {
            ContentBlocking.Settings contentBlockingSettings = new ContentBlocking.Settings.Builder().build();

            // Modes other than 1 and 2 (accept all, accept and delete) accept all cookies
            if (TVPrefs.cookieMode != 1 && TVPrefs.cookieMode != 2) {
                // Only 1 (first party) and 2 (none) restrict cookies; 0, any other value and
                // out-of-range values all fall into this branch.
                TVLog.i(TAG, "Cookie Mode: " + (TVPrefs.cookieMode == 0 ? "Accept All" : "Accept and Delete"));
                contentBlockingSettings.setCookieBehavior(ContentBlocking.CookieBehavior.ACCEPT_ALL);
            } else if (TVPrefs.cookieMode == 1) {
                TVLog.i(TAG, "Cookie Mode: Accept First Party");
                contentBlockingSettings.setCookieBehavior(ContentBlocking.CookieBehavior.ACCEPT_FIRST_PARTY);
            }
            else {
                TVLog.i(TAG, "Cookie Mode: Accept None");
                contentBlockingSettings.setCookieBehavior(ContentBlocking.CookieBehavior.ACCEPT_NONE);
            }

            GeckoRuntimeSettings.Builder builder = new GeckoRuntimeSettings.Builder()
                    .contentBlocking(contentBlockingSettings);

            builder.displayDensityOverride(1.0f);//Limit to one density-pixel per CSS-pixel

            GeckoRuntimeSettings geckoRuntimeSettings = builder.build();

            /* Some default settings for the GeckoRuntime */
            geckoRuntimeSettings.setAllowInsecureConnections(0);
            // These setters change the settings object before it is passed to GeckoRuntime.create,
            // so the runtime starts with them.
            geckoRuntimeSettings.setAutomaticFontSizeAdjustment(false);
            geckoRuntimeSettings.setFontSizeFactor(1.0f);
            geckoRuntimeSettings.setJavaScriptEnabled(true);

            geckoRuntime = GeckoRuntime.create(appContext, geckoRuntimeSettings);

            TVLog.i(TAG, "GeckoView version 100.0.20220425210429");
        }

        return geckoRuntime;
    }

}
