package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's ContentBlocking (not served by any registry here): only the members this
 * project calls. The settings are only held; there is no engine to apply them to.
 */
public class ContentBlocking {

    private ContentBlocking() {
    }

    /** Cookie policies. The values are this stand-in's own. */
    public static class CookieBehavior {
        public static final int ACCEPT_ALL = 0;
        public static final int ACCEPT_FIRST_PARTY = 1;
        public static final int ACCEPT_NONE = 2;

        private CookieBehavior() {
        }
    }

    public static class Settings {
        private int cookieBehavior = CookieBehavior.ACCEPT_ALL;

        Settings() {
        }

        public Settings setCookieBehavior(int behavior) {
            cookieBehavior = behavior;
            return this;
        }

        public static class Builder {
            public Builder() {
            }

            public Settings build() {
                return new Settings();
            }
        }
    }
}
