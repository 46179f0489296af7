package com.talrarex.sdk3.client;

import android.content.Context;

/**
 * Stand-in for the display vendor SDK's UserAPI (not served by any registry): only the members
 * this project's files use. The vendor's middleware is not present here, so init reports failure.
 */
public class UserAPI {
    private static final UserAPI INSTANCE = new UserAPI();

    private UserAPI() {
    }

    public static UserAPI getInstance() {
        return INSTANCE;
    }

    /** Would connect to the middleware; returns false because there is none. */
    public boolean init(Context context) {
        return false;
    }
}
