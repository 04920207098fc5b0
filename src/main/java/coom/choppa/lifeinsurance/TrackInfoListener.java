/*
 * Callback through which TrackTags.read hands over a file's tags.
 */
package coom.choppa.lifeinsurance;

/**
 * Receives a file's tags, or null when the file has none, on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackTags tags);
}
