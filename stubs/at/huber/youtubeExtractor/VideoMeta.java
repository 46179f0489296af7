package at.huber.youtubeExtractor;

/**
 * Stand-in for youtubeExtractor's VideoMeta (not served by any registry here): only the members this
 * project calls. The facts about one video; this stand-in's extractor never produces one, so the
 * only instances are those the project builds itself (e.g. from its own cached data).
 */
public class VideoMeta {
    private final String videoId;
    private final String title;
    private final String author;
    private final String channelId;
    private final long videoLength;
    private final long viewCount;
    private final boolean isLiveStream;
    private final String shortDescription;

    /** videoLength in seconds. */
    public VideoMeta(String videoId, String title, String author, String channelId, long videoLength,
                     long viewCount, boolean isLiveStream, String shortDescription) {
        this.videoId = videoId;
        this.title = title;
        this.author = author;
        this.channelId = channelId;
        this.videoLength = videoLength;
        this.viewCount = viewCount;
        this.isLiveStream = isLiveStream;
        this.shortDescription = shortDescription;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getChannelId() {
        return channelId;
    }

    /** In seconds. */
    public long getVideoLength() {
        return videoLength;
    }

    public long getViewCount() {
        return viewCount;
    }

    public boolean isLiveStream() {
        return isLiveStream;
    }

    public String getShortDescription() {
        return shortDescription;
    }
}
