package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's BuildConfig (not served by any registry here): only the members this
 * project reads. The values are this stand-in's own; they name no engine build, because there is none.
 */
public final class BuildConfig {
    public static final String MOZ_APP_VERSION = "0.0-standin";
    public static final String MOZ_APP_BUILDID = "0";

    private BuildConfig() {
    }
}
