/*
 * Holds a playlist's details and an unmodifiable track list, and offers two ways to produce one.
 * PlaylistBuilder gathers tracks from parallel string arrays, and build copies them into a new
 * Playlist. PlaylistFile writes a Playlist to a DataOutputStream and reads an app-private file
 * back in the same field order. It keeps the result only when the read completes without
 * cancellation, and the package-private constructor then takes that result. Both helpers expose a
 * volatile status that another thread can set to CANCELLED, which their loops check between
 * tracks.
 */
package coom.choppa.lifeinsurance;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with the details shown beside it. PlaylistFile stores one in an
 * app-private file and PlaylistBuilder makes one from string arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String description;
    public final String artwork;
    public final String author;
    public final String website;
    public final List<AudioItem> tracks;

    private Playlist(String id, String name, String description, String artwork, String author,
                     String website, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.artwork = artwork;
        this.author = author;
        this.website = website;
        // Wraps the list rather than copying it, so tracks is read-only but still shows later
        // additions to the list passed in; PlaylistFile.read relies on this by building the
        // Playlist before filling its tracks.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Builds the playlist that a completed PlaylistFile.read gave.
     */
    Playlist(PlaylistFile file, Context context, byte flags) {
        // Takes every field from the playlist stored by the file's last completed read, sharing
        // its track list.
        this(file.playlist.id, file.playlist.name, file.playlist.description, file.playlist.artwork,
                file.playlist.author, file.playlist.website, file.playlist.tracks);
    }

    public static class PlaylistFile {
        public enum FileStatus { READING, WRITING, COMPLETE, FAILED, CANCELLED }

        /**
         * Every file starts with this int, and read rejects a file whose first four bytes differ.
         */
        private static final int MAGIC = 0x504c5354;

        /** Set from other threads to CANCELLED, which stops a read between tracks. */
        public volatile FileStatus status;
        /** When the file was written, in milliseconds since the epoch. */
        public long savedAt;
        /**
         * Set by the constructor for writing, or by read only when a read completes; write uses
         * it, so a PlaylistFile made with the empty constructor can be written only after a
         * completed read.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return status == FileStatus.CANCELLED;
        }

        /**
         * Reads the app-private file. A missing file throws FileNotFoundException and a file that
         * is not a playlist an IOException, with the status FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            // Opened outside the try, so a FileNotFoundException from here leaves status as it
            // was; once inside the try, the finally closes the stream on every path.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // A read cancelled before it starts returns with status still CANCELLED and
                // playlist unchanged.
                if (isCancelled()) {
                    return;
                }
                status = FileStatus.READING;
                if (in.readInt() != MAGIC) {
                    throw new IOException(filename + " is not a playlist");
                }
                // savedAt is set even if the read later fails or is cancelled.
                savedAt = in.readLong();
                List<AudioItem> tracks = new ArrayList<>();
                // Java evaluates arguments left to right, so the six strings are read in the order
                // write wrote them: id, name, description, artwork, author, website.
                Playlist read = new Playlist(readString(in), readString(in), readString(in),
                        readString(in), readString(in), readString(in), tracks);
                // The count comes from the file, and a count of zero or less reads no tracks;
                // cancellation is checked before each track, so a cancelled read stops between
                // tracks and never inside one.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // A cancelled read keeps the earlier playlist and leaves status CANCELLED, so a
                // half-read list is never published.
                if (!isCancelled()) {
                    playlist = read;
                    status = FileStatus.COMPLETE;
                }
            } catch (IOException e) {
                // Every IOException, including a wrong magic number or a file that ends early,
                // sets FAILED before it is rethrown.
                status = FileStatus.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Writes savedAt, the six details and each track's four fields in exactly the order read
         * expects, so a change here must be mirrored there; the caller owns and closes the stream.
         */
        public void write(DataOutputStream out) throws IOException {
            savedAt = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(savedAt);
            for (String field : new String[] { playlist.id, playlist.name, playlist.description,
                    playlist.artwork, playlist.author, playlist.website }) {
                writeString(out, field);
            }
            // The count written first tells read how many four-field tracks follow.
            out.writeInt(playlist.tracks.size());
            for (AudioItem track : playlist.tracks) {
                for (String field : new String[] { track.url, track.title, track.description, track.trackType }) {
                    writeString(out, field);
                }
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Each string is stored as a presence flag followed, only when true, by its modified
            // UTF-8 text, so a null field reads back as null.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                // writeUTF throws UTFDataFormatException for text whose encoding exceeds 65535
                // bytes, which ends the write.
                out.writeUTF(value);
            }
        }
    }

    public static class PlaylistBuilder {
        public enum BuilderStatus { PENDING, RUNNING, COMPLETE, CANCELLED }

        /** Set from other threads to CANCELLED through cancel. */
        public volatile BuilderStatus status = BuilderStatus.PENDING;
        public String description;
        public String artwork;
        public String author;
        public String website;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per url. A missing title, description or type reads as "".
         */
        public PlaylistBuilder addTracks(String[] urls, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder stays CANCELLED; otherwise it moves to RUNNING while tracks are
            // added.
            if (!isCancelled()) {
                status = BuilderStatus.RUNNING;
            }
            // urls alone sets the number of tracks, and item pads shorter arrays for the other
            // fields; a cancel from another thread stops the loop before the next track.
            for (int i = 0; i < urls.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(urls[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
            }
            return this;
        }

        public Playlist build() {
            if (!isCancelled()) {
                status = BuilderStatus.COMPLETE;
            }
            // Copies the tracks, so later addTracks calls do not change a Playlist already built;
            // a cancelled builder still returns the tracks added so far.
            return new Playlist(id, name, description, artwork, author, website, new ArrayList<>(tracks));
        }

        public void cancel() {
            status = BuilderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return status == BuilderStatus.CANCELLED;
        }

        private static String item(String[] values, int index) {
            // For example, with titles of length 2, indexes 0 and 1 take their entries and index 2
            // onward take the fallback.
            return index < values.length ? values[index] : "";
        }
    }
}
