/*
 * Runs a named entry of a script through its own script engine each time a GeckoView session
 * reports a state different from the last one, naming the entry after the state text.
 */
package com.ralleren.tvslide4droid;

import org.mozilla.geckoview.GeckoSession;

public class TVGeckoScript {
    private static final String TAG = "TVGeckoScript";

    public TVScriptEngine scriptEngine = null;
    private String script = null;
    private String lastState = null;

    public TVGeckoScript(ELBase context, String script) {
        scriptEngine = new TVScriptEngine(context);
        this.script = script;
    }

    public void onSessionStateChange(GeckoSession session, GeckoSession.SessionState state) {
        String name = state.toString();

        if (null == script) return;

        // Repeats of the same state text are ignored, so the script runs only on changes.
        if ((name == null) || name.equals(lastState)) return;
        // run script only when the state changes
        lastState = name;
        // Commas, quotes and equals signs are stripped, e.g. {"a"=1,"b"=2} gives
        // onSessionStateChange({a1b2}).
        String scriptName = "onSessionStateChange(" + name.replaceAll(",", "").replaceAll("\"", "").replaceAll("=", "") + ")";
        TVLog.i(TAG, "Calling script for " + scriptName);
        scriptEngine.execute(this.script, scriptName);
    }
}
