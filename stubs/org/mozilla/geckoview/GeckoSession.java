package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for GeckoView's GeckoSession (not served by any registry here): only the members this
 * project calls. There is no browser engine: nothing is fetched, run or drawn. A session holds its
 * settings, delegates and a history of the URIs it was asked to load, and reports each navigation to
 * its delegates on the main thread, after the call that asked for it has returned:
 * loadUri/load first ask NavigationDelegate.onLoadRequest (DENY stops there), then, as for
 * reload/goBack, ProgressDelegate.onPageStart, NavigationDelegate.onCanGoBack/onCanGoForward,
 * ProgressDelegate.onProgressChange(100), onPageStop(true) and onSessionStateChange. "true" means
 * that the navigation ran to its end, not that any content was loaded. Nothing is reported while the
 * session is not open. Permission, content and prompt delegates are held but never called.
 */
public class GeckoSession {
    private final GeckoSessionSettings settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDelegate progressDelegate;
    private NavigationDelegate navigationDelegate;
    private PermissionDelegate permissionDelegate;
    private ContentDelegate contentDelegate;
    private PromptDelegate promptDelegate;
    private volatile boolean open;
    private boolean active;
    private boolean focused;
    // touched on the main thread only
    private final List<String> history = new ArrayList<>();
    private int historyIndex = -1;

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings != null ? settings : new GeckoSessionSettings.Builder().build();
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void open(GeckoRuntime runtime) {
        open = true;
    }

    public void close() {
        open = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void loadUri(String uri) {
        if (uri != null)
            mainHandler.post(() -> request(uri));
    }

    public void load(Loader loader) {
        if (loader != null && loader.uri != null)
            mainHandler.post(() -> request(loader.uri));
    }

    public void reload() {
        mainHandler.post(() -> {
            if (historyIndex >= 0)
                report(history.get(historyIndex));
        });
    }

    public void goBack() {
        mainHandler.post(() -> {
            if (historyIndex > 0) {
                historyIndex--;
                report(history.get(historyIndex));
            }
        });
    }

    private void request(final String uri) {
        if (!open)
            return;
        NavigationDelegate nav = navigationDelegate;
        GeckoResult<AllowOrDeny> decision = nav == null ? null : nav.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        if (decision == null) {
            go(uri);
            return;
        }
        decision.listen((answer, error) -> {
            if (error == null && answer != AllowOrDeny.DENY)
                mainHandler.post(() -> go(uri));
        });
    }

    private void go(String uri) {
        if (!open)
            return;
        while (history.size() > historyIndex + 1)
            history.remove(history.size() - 1);
        history.add(uri);
        historyIndex = history.size() - 1;
        report(uri);
    }

    private void report(String uri) {
        if (!open)
            return;
        ProgressDelegate progress = progressDelegate;
        NavigationDelegate nav = navigationDelegate;
        if (progress != null)
            progress.onPageStart(this, uri);
        if (nav != null) {
            nav.onCanGoBack(this, historyIndex > 0);
            nav.onCanGoForward(this, historyIndex < history.size() - 1);
        }
        if (progress != null) {
            progress.onProgressChange(this, 100);
            progress.onPageStop(this, true);
            progress.onSessionStateChange(this, new SessionState(new ArrayList<>(history), historyIndex));
        }
    }

    /** What a session would load: here the bytes of one document, as a data: URI. */
    public static class Loader {
        String uri;

        public Loader() {
        }

        public Loader data(byte[] bytes, String mimeType) {
            uri = "data:" + (mimeType == null ? "" : mimeType) + ";base64,"
                    + android.util.Base64.encodeToString(bytes == null ? new byte[0] : bytes, android.util.Base64.NO_WRAP);
            return this;
        }
    }

    /** The session's history (the URIs it went to) and its position in it. */
    public static class SessionState {
        private final List<String> uris;
        private final int index;

        SessionState(List<String> uris, int index) {
            this.uris = uris;
            this.index = index;
        }

        @Override
        public String toString() {
            return "SessionState{index=" + index + ", entries=" + uris.size() + "}";
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }

        default void onProgressChange(GeckoSession session, int progress) {
        }

        /** Never called by this stand-in: no connection is ever made, so there is no security state. */
        default void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {
        }

        default void onSessionStateChange(GeckoSession session, SessionState sessionState) {
        }

        class SecurityInformation {
            public final String host;

            SecurityInformation(String host) {
                this.host = host;
            }
        }
    }

    public interface NavigationDelegate {
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default void onCanGoForward(GeckoSession session, boolean canGoForward) {
        }

        /** null or ALLOW lets the load go on, DENY stops it. */
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        /** Never called by this stand-in (no page runs, so there are no frames). */
        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        /** Never called by this stand-in (no page runs, so none opens a window). */
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }

        /** Never called by this stand-in (nothing is fetched, so nothing fails). */
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) {
                this.uri = uri;
            }
        }
    }

    /** Never called by this stand-in: no page runs, so none asks for a permission. */
    public interface PermissionDelegate {
        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
        }

        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
            return null;
        }

        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                                              MediaSource[] audio, MediaCallback callback) {
        }

        interface Callback {
            void grant();

            void reject();
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);
        }

        class MediaSource {
            MediaSource() {
            }
        }

        class ContentPermission {
            /** The value is this stand-in's own. */
            public static final int VALUE_ALLOW = 1;

            public final String uri;

            ContentPermission(String uri) {
                this.uri = uri;
            }
        }
    }

    /** Never called by this stand-in: nothing is downloaded and no manifest is read. */
    public interface ContentDelegate {
        default void onExternalResponse(GeckoSession session, WebResponse response) {
        }

        default void onWebAppManifest(GeckoSession session, JSONObject manifest) {
        }
    }

    /** Held for the session; no page runs, so no prompt is ever shown. */
    public interface PromptDelegate {
    }
}
