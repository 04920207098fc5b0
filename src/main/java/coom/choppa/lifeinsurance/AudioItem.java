/*
 * An immutable playlist track. isStream compares trackType with "stream" exactly, so any other
 * value, including null, counts as a file.
 */
package coom.choppa.lifeinsurance;

/**
 * One track of a playlist. The track type tells a stream ("stream") from a file.
 */
public class AudioItem {
    static final String TYPE_STREAM = "stream";

    public final String url;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    boolean isStream() {
        return TYPE_STREAM.equals(trackType);
    }
}
