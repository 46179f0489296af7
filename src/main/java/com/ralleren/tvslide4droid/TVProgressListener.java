package com.ralleren.tvslide4droid;

/**
 * Listener for video playback events.
 * <p>
 * Implement this interface to receive callbacks about video progress and completion.
 */
public interface TVProgressListener {
    /**
     * Called during video playback with progress information.
     *
     * @param progress the playback progress
     * @param elapsed the elapsed playback time
     */
    void onProgress(float progress, long elapsed);

    /**
     * Interface fields are implicitly public static final; these values are the reason codes
     * passed to onFinished.
     */
    int REASON_END = 0;
    int REASON_LOOP = 1;
    /**
     * Error is the only negative code here.
     */
    int REASON_ERROR = -1;

    /**
     * Called when video playback has finished.
     *
     * @param reason the reason for completion (see REASON_ constants)
     */
    void onFinished(int reason);
}
