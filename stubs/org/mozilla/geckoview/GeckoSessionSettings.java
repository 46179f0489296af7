package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's GeckoSessionSettings (not served by any registry here): only the members
 * this project calls. The settings are held as set; there is no engine to apply them to.
 * The constant values are this stand-in's own.
 */
public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int USER_AGENT_MODE_VR = 2;
    public static final int DISPLAY_MODE_FULLSCREEN = 10;
    public static final int VIEWPORT_MODE_MOBILE = 20;
    public static final int VIEWPORT_MODE_DESKTOP = 21;

    private boolean allowJavascript = true;
    private String userAgentOverride;
    private int userAgentMode = USER_AGENT_MODE_MOBILE;
    private int displayMode;
    private int viewportMode = VIEWPORT_MODE_MOBILE;

    GeckoSessionSettings() {
    }

    public void setAllowJavascript(boolean allow) {
        allowJavascript = allow;
    }

    /** null: no override, the user agent follows the user agent mode. */
    public void setUserAgentOverride(String userAgent) {
        userAgentOverride = userAgent;
    }

    public void setUserAgentMode(int mode) {
        userAgentMode = mode;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void setViewportMode(int mode) {
        viewportMode = mode;
    }

    public static class Builder {
        public Builder() {
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings();
        }
    }
}
