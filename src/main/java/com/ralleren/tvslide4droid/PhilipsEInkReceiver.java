/*
 * Receives callbacks from the e-paper service and lets a caller block until a reply with the
 * expected action arrives. prepare stores the action and the timeout and clears the previous
 * answer. onServiceCallback drops other actions, logs the extras of a matching reply and stores
 * it, and getAnswer polls for it. The fields are volatile because AIDL callbacks arrive on a
 * binder thread, not on the thread that waits.
 */
package com.ralleren.tvslide4droid;

import android.content.Intent;

import com.example.epdservice.IEPDAidlCallback;

public class PhilipsEInkReceiver extends IEPDAidlCallback.Stub {
    private static final String TAG = "PhilipsEInkReceiver";
    private static final long TIMEOUT = 5000;
    private volatile Intent answer = null;
    private volatile Boolean stop = false;
    private volatile String expectedAction = null;
    private volatile long timeout = TIMEOUT;

    public void prepare(String expected) {
        prepare(expected, TIMEOUT);
    }

    public void prepare(String expected, long timeout) {
        TVLog.i(TAG, "Preparing receiver for action: " + expected);
        // Clearing answer first means that calling prepare after a reply has arrived discards that
        // reply.
        answer = null;
        stop = false;
        this.timeout = timeout;
        this.expectedAction = expected;
    }

    public Intent getAnswer() {
        long millis = System.currentTimeMillis();
        // Polls every 10 ms until there is an answer, the stop flag is set, the timeout passes or
        // TVUtils.threadSleep returns true; returns null when nothing was accepted.
        while (((System.currentTimeMillis() - millis) < timeout) && answer == null && !stop) {
            if (TVUtils.threadSleep(10)) break;
        }
        return answer;
    }

    public void onServiceCallback(Intent intent) {
        String action = intent.getAction();
        TVLog.i(TAG, "Received " + action);
        TVLog.logIntentStrings(TAG, intent);
        // When no action is expected, or the callback carries no action, the callback is accepted.
        if ((expectedAction != null) && action != null && !expectedAction.equals(action)) {
            TVLog.i(TAG, "Ignoring callback " + action + " while waiting for " + expectedAction);
            return;
        }
        if (action != null) switch (action) {
            case "android.epdservice.action.RSP_READY":
                break;
            case "android.epdservice.action.RSP_SENDIMAGE":
                TVLog.i(TAG, "       Path: " + intent.getStringExtra("path"));
                TVLog.i(TAG, "     Result: " + intent.getIntExtra("result", -999));
                TVLog.i(TAG, "Temperature: " + intent.getIntExtra("temperature", -1));
                break;
            case "android.epdservice.action.RSP_GETDEVICEINFO":
                TVLog.i(TAG, "      Name: " + intent.getStringExtra("panelName"));
                TVLog.i(TAG, "Resolution: " + intent.getIntExtra("panelW", -1) + "x" + intent.getIntExtra("panelH", -1));
                TVLog.i(TAG, "  Firmware: " + intent.getStringExtra("firmware"));
                TVLog.i(TAG, "  Waveform: " + intent.getStringExtra("waveform"));
                TVLog.i(TAG, "      VCom: " + intent.getIntExtra("vcom", -1));
                TVLog.i(TAG, "Temperatue: " + intent.getIntExtra("temperature", -1));
                break;
            case "android.epdservice.action.RSP_POWEROFF":
                TVLog.i(TAG, "     Result: " + intent.getIntExtra("result", -999));
                break;
            default:
                TVLog.w(TAG, "Warning, unsupported action");
                break;
        }
        // Any accepted callback, including one with an unknown or null action, becomes the answer
        // and ends the wait.
        answer = intent;
        stop = true;
    }
}
