/*
 * Keeps one shared GeckoRuntime for the app, built from preference values for cookie handling and
 * display density and from a small config file written once into the app's files directory.
 * getGeckoRuntime reuses the runtime, applies a changed cookie mode to it in place, and rebuilds
 * it when the density override changes. clearStorage makes sure the runtime exists, then clears
 * storage on the UI thread.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;

public class TVGeckoUtils {
    private static final String TAG = "TVGeckoUtils";
    private static GeckoRuntime geckoRuntime = null;
    /**
     * -1 marks that no mode has been applied yet; it then records the last preference value
     * applied, so a change is detected on the next call.
     */
    private static int cookieMode = -1;

    /**
     * 1 accepts only first-party cookies and 2 accepts none. Any other value accepts all; the log
     * only tells 0 apart from the rest.
     */
    private static void setCookieMode(ContentBlocking.Settings settings) {
        cookieMode = TVPrefs.cookieMode;

        switch (TVPrefs.cookieMode) {
            case 1:
                TVLog.i(TAG, "Cookie Mode: Accept First Party");
                settings.setCookieBehavior(ContentBlocking.CookieBehavior.ACCEPT_FIRST_PARTY);
                break;
            case 2:
                TVLog.i(TAG, "Cookie Mode: Accept None");
                settings.setCookieBehavior(ContentBlocking.CookieBehavior.ACCEPT_NONE);
                break;
            default:
                TVLog.i(TAG, "Cookie Mode: " + ((TVPrefs.cookieMode == 0) ? "Accept All" : "Accept and Delete"));
                settings.setCookieBehavior(ContentBlocking.CookieBehavior.ACCEPT_ALL);
                break;
        }
    }

    /**
     * The context must be a TVSlideActivity, because the work is posted to its UI thread.
     */
    public static void clearStorage(Context context) {
        ((TVSlideActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // get a reference to the main GeckoRuntime
                getGeckoRuntime(context);
                // Clear the selected storage data (StorageController flag mask)
                TVGeckoUtils.geckoRuntime.getStorageController().clearData(39L);
            }
        });
    }

    // Create a shared runtime for gecko to render the page
    public static synchronized GeckoRuntime getGeckoRuntime(Context context) {

        // ensure GeckoView density matches the app density
        if (geckoRuntime != null) {
            GeckoRuntimeSettings settings = geckoRuntime.getSettings();

            Float currentOverride = settings.getDisplayDensityOverride();

            // A changed density cannot be applied to a live runtime, so it is shut down and
            // rebuilt below. A null override never triggers a rebuild.
            if (currentOverride != null && currentOverride.floatValue() != TVPrefs.densityOverride) {
                // Density changed — shutdown and recreate runtime
                geckoRuntime.shutdown();
                geckoRuntime = null;
            } else {

                // A cookie mode change is applied to the live content-blocking settings without a
                // rebuild.
                if (cookieMode != TVPrefs.cookieMode)
                    setCookieMode(settings.getContentBlocking());

            }
        }

        if (geckoRuntime == null) {
            long startTime = System.currentTimeMillis();

            ContentBlocking.Settings.Builder trackingBuilder = new ContentBlocking.Settings.Builder();

            ContentBlocking.Settings contentBlockingSettings = trackingBuilder.build();

            setCookieMode(contentBlockingSettings);

            TVUtils.getRealDisplaySize();

            GeckoRuntimeSettings.Builder runtimeSettingsBuilder = new GeckoRuntimeSettings.Builder();

            File configFile = new File(context.getFilesDir(), "GeckoConfig.yaml");

            // Written only when the file is missing, so an existing file is never updated by later
            // changes to these lines.
            if (!configFile.exists()) {
                try {
                    FileWriter writer = new FileWriter(configFile);
                    writer.write("prefs:\n");
                    writer.write("  security.cert_pinning.enforcement_level: 0\n"); // disable pinning enforcement
                    writer.close();
                    TVLog.i(TAG, "Wrote GeckoView config to: " + configFile.getAbsolutePath());
                } catch (IOException e) {
                    TVLog.e(TAG, "Failed to write GeckoConfig.yaml: " + e);
                }
            }

            // The density set here is the value the check above compares against the preference on
            // later calls.
            GeckoRuntimeSettings grSettings = runtimeSettingsBuilder
                    .configFilePath(configFile.getAbsolutePath())
                    .contentBlocking(contentBlockingSettings)
                    .automaticFontSizeAdjustment(false)
                    .fontInflation(false)
                    .displayDensityOverride(TVPrefs.densityOverride)
                    .fontSizeFactor(1.0f)
                    .javaScriptEnabled(true)
                    .allowInsecureConnections(GeckoRuntimeSettings.ALLOW_ALL)
                    .webFontsEnabled(true)
                    .doubleTapZoomingEnabled(true)
                    .forceUserScalableEnabled(true)
                    .consoleOutput(false)
                    .debugLogging(false)
                    .useMaxScreenDepth(true)
                    .webManifest(true)
                    .enterpriseRootsEnabled(true)
                    .preferredColorScheme(GeckoRuntimeSettings.COLOR_SCHEME_DARK)
                    .build();

            // The method is synchronized, so concurrent callers get the same runtime rather than
            // each creating one.
            geckoRuntime = GeckoRuntime.create(context, grSettings);

            long endTime = System.currentTimeMillis();

            TVLog.i(TAG, "GeckoView version " + org.mozilla.geckoview.BuildConfig.MOZ_APP_VERSION + '.' + org.mozilla.geckoview.BuildConfig.MOZ_APP_BUILDID + " initialized in " + (endTime - startTime) + "ms");
        }
        return geckoRuntime;
    }
}
