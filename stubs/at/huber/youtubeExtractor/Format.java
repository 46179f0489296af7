package at.huber.youtubeExtractor;

/**
 * Stand-in for youtubeExtractor's Format (not served by any registry here): the stream description
 * that a YtFile carries. This stand-in's extractor finds no streams, so no Format is ever made by it;
 * the getters exist for code that picks among extracted streams.
 */
public class Format {
    private final int itag;
    private final String ext;
    private final int height;
    private final int fps;
    private final int audioBitrate;

    /** height -1 for audio only, audioBitrate -1 for video only. */
    public Format(int itag, String ext, int height, int fps, int audioBitrate) {
        this.itag = itag;
        this.ext = ext;
        this.height = height;
        this.fps = fps;
        this.audioBitrate = audioBitrate;
    }

    public int getItag() {
        return itag;
    }

    /** The container, e.g. "mp4", "webm", "m4a". */
    public String getExt() {
        return ext;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }
}
