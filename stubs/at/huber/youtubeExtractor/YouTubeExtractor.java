package at.huber.youtubeExtractor;

import android.content.Context;
import android.util.SparseArray;

/**
 * Stand-in for youtubeExtractor's YouTubeExtractor (not served by any registry here). YouTube cannot
 * be reached from here, so extraction finds nothing: extract() calls onExtractionComplete(null, null)
 * at once, on the calling thread, before it returns. Callers take their own "no stream" path.
 */
public abstract class YouTubeExtractor {

    public YouTubeExtractor(Context context) {
    }

    /**
     * Called with the streams found by itag and the video's facts; this stand-in always passes
     * null for both.
     */
    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    public void extract(String youtubeLink) {
        onExtractionComplete(null, null);
    }

    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        onExtractionComplete(null, null);
    }
}
