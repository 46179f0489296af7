package org.mozilla.geckoview;

import android.content.Context;

/**
 * Stand-in for GeckoView's GeckoRuntime (not served by any registry here): only the members this
 * project calls. There is no browser engine behind it: it holds its settings and a storage
 * controller, and sessions opened with it report navigation only (see GeckoSession).
 */
public class GeckoRuntime {
    private final GeckoRuntimeSettings settings;
    private final StorageController storageController = new StorageController();

    private GeckoRuntime(GeckoRuntimeSettings settings) {
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(settings != null ? settings : new GeckoRuntimeSettings.Builder().build());
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public StorageController getStorageController() {
        return storageController;
    }

    /** Nothing runs, so there is nothing to stop. */
    public void shutdown() {
    }
}
