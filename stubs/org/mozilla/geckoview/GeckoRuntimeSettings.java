/*
 * Each Builder fills one GeckoRuntimeSettings through its setters, and build() returns that same
 * instance, so setters called after build() still change it; getContentBlocking() makes default
 * content-blocking settings on its first call when none were given.
 */
package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's GeckoRuntimeSettings (not served by any registry here): only the members
 * this project calls. The settings are held as given; there is no engine to apply them to.
 * The constant values are this stand-in's own.
 */
public class GeckoRuntimeSettings {
    /** allowInsecureConnections: allow plain HTTP everywhere. */
    public static final int ALLOW_ALL = 0;
    /** preferredColorScheme: dark. */
    public static final int COLOR_SCHEME_DARK = 11;

    private String configFilePath;
    private ContentBlocking.Settings contentBlocking;
    private boolean automaticFontSizeAdjustment;
    private boolean fontInflation;
    private Float displayDensityOverride;
    private float fontSizeFactor = 1.0f;
    private boolean javaScriptEnabled = true;
    private int allowInsecureConnections = ALLOW_ALL;
    private boolean webFontsEnabled = true;
    private boolean doubleTapZoomingEnabled;
    private boolean forceUserScalableEnabled;
    private boolean consoleOutput;
    private boolean debugLogging;
    private boolean useMaxScreenDepth;
    private boolean webManifest;
    private boolean enterpriseRootsEnabled;
    private int preferredColorScheme = -1;

    GeckoRuntimeSettings() {
    }

    /** null when no override was set. */
    public Float getDisplayDensityOverride() {
        return displayDensityOverride;
    }

    public ContentBlocking.Settings getContentBlocking() {
        if (contentBlocking == null)
            contentBlocking = new ContentBlocking.Settings.Builder().build();
        return contentBlocking;
    }

    public static class Builder {
        private final GeckoRuntimeSettings s = new GeckoRuntimeSettings();

        public Builder() {
        }

        public Builder configFilePath(String path) { s.configFilePath = path; return this; }
        public Builder contentBlocking(ContentBlocking.Settings settings) { s.contentBlocking = settings; return this; }
        public Builder automaticFontSizeAdjustment(boolean flag) { s.automaticFontSizeAdjustment = flag; return this; }
        public Builder fontInflation(boolean flag) { s.fontInflation = flag; return this; }
        public Builder displayDensityOverride(float density) { s.displayDensityOverride = density; return this; }
        public Builder fontSizeFactor(float factor) { s.fontSizeFactor = factor; return this; }
        public Builder javaScriptEnabled(boolean flag) { s.javaScriptEnabled = flag; return this; }
        public Builder allowInsecureConnections(int level) { s.allowInsecureConnections = level; return this; }
        public Builder webFontsEnabled(boolean flag) { s.webFontsEnabled = flag; return this; }
        public Builder doubleTapZoomingEnabled(boolean flag) { s.doubleTapZoomingEnabled = flag; return this; }
        public Builder forceUserScalableEnabled(boolean flag) { s.forceUserScalableEnabled = flag; return this; }
        public Builder consoleOutput(boolean flag) { s.consoleOutput = flag; return this; }
        public Builder debugLogging(boolean flag) { s.debugLogging = flag; return this; }
        public Builder useMaxScreenDepth(boolean flag) { s.useMaxScreenDepth = flag; return this; }
        public Builder webManifest(boolean flag) { s.webManifest = flag; return this; }
        public Builder enterpriseRootsEnabled(boolean flag) { s.enterpriseRootsEnabled = flag; return this; }
        public Builder preferredColorScheme(int scheme) { s.preferredColorScheme = scheme; return this; }

        public GeckoRuntimeSettings build() {
            return s;
        }
    }
}
