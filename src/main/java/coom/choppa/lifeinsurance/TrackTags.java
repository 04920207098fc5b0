/*
 * Reads artist, album and year from an MP3 file's ID3 tag with mp3agic on a background thread and
 * delivers them to a TrackInfoListener on the main thread. Missing tag values become non-null
 * defaults. A file with no tag at all yields null rather than an object, and a file mp3agic
 * rejects runs onFailure instead.
 */
package coom.choppa.lifeinsurance;

import android.os.Handler;
import android.os.Looper;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The ID3 tags of an audio file that the track info shows.
 */
public class TrackTags {
    public final String artist;
    public final String album;
    public final String year;

    TrackTags(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads the file's tags on a thread of its own, preferring ID3v2 to ID3v1. The listener, or
     * onFailure when the file can't be read as MP3, runs on the main thread.
     */
    static void read(final String path, final TrackInfoListener listener, final Runnable onFailure) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Mp3File file = new Mp3File(path);
                // In mp3agic the ID3v2 tag type extends ID3v1, so one variable holds either kind;
                // a file with neither tag gives null here.
                ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
                TrackTags tags = tag != null ? new TrackTags(tag.getArtist(), tag.getAlbum(), tag.getYear()) : null;
                // Posting to the main Handler, rather than calling directly, runs the listener on
                // the main thread as its contract says.
                main.post(() -> listener.onTrackInfo(tags));
            } catch (IOException | UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
                // mp3agic throws IllegalArgumentException for a file too short to hold an ID3v1 tag.
                main.post(onFailure);
            }
        }, "TrackTags").start();
    }
}
