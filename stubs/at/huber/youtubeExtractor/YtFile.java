package at.huber.youtubeExtractor;

/**
 * Stand-in for youtubeExtractor's YtFile (not served by any registry here): one extracted stream, its
 * URL and its Format. This stand-in's extractor finds no streams, so it never makes one.
 */
public class YtFile {
    private final Format format;
    private final String url;

    public YtFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Format getFormat() {
        return format;
    }
}
