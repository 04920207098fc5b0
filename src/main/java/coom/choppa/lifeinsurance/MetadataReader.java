/*
 * Fetches a stream URL with Icy-MetaData requested and turns its icy- headers, plus the first
 * StreamTitle when an interval is given, into a ShoutcastMetadata. read runs load on a new thread
 * and posts exactly one outcome to the main thread: onLoaded with the metadata, or onError with
 * one of the three error codes followed by onFailure. load picks the code by how it ends. A
 * non-200 status throws ProtocolException, a failure to connect or read throws IOException, and a
 * 200 answer with none of the four headers returns null.
 */
package coom.choppa.lifeinsurance;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a SHOUTcast or Icecast stream's metadata over HTTP: the icy- answer headers and, where
 * icy-metaint is given, the first StreamTitle.
 */
public class MetadataReader {
    /** The stream could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with another status than 200. */
    static final int ERROR_HTTP_STATUS = -2;
    /** The server answered without any stream metadata. */
    static final int ERROR_NOT_A_STREAM = -3;

    private static final int TIMEOUT_MILLISECS = 10000;

    public interface MetadataListener {
        void onLoaded(ShoutcastMetadata metadata);

        void onError(String url, int errorType);
    }

    /**
     * Reads on a thread of its own. The listener, and onFailure after onError, run on the main
     * thread.
     */
    static void read(final String url, final MetadataListener listener, final Runnable onFailure) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Stays ERROR_NOT_A_STREAM when load returns null, the only way to reach the error
            // post without an exception.
            int errortype = ERROR_NOT_A_STREAM;
            try {
                ShoutcastMetadata metadata = load(url);
                if (metadata != null) {
                    main.post(() -> listener.onLoaded(metadata));
                    return;
                }
            } catch (ProtocolException e) {
                // ProtocolException is an IOException, so it must be caught first; in the other
                // order every non-200 answer would report ERROR_CONNECTION.
                errortype = ERROR_HTTP_STATUS;
            } catch (IOException e) {
                errortype = ERROR_CONNECTION;
            }
            final int error = errortype;
            main.post(() -> {
                listener.onError(url, error);
                onFailure.run();
            });
        }, "MetadataReader").start();
    }

    private static ShoutcastMetadata load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Bounds both the connect and each blocking read to ten seconds, so the thread cannot
            // wait forever on a stream that stops sending.
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // This request header asks the server to put metadata blocks between the audio and to
            // give their interval in icy-metaint.
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ProtocolException(url + ": HTTP " + connection.getResponseCode());
            }
            String name = connection.getHeaderField("icy-name");
            String genre = connection.getHeaderField("icy-genre");
            String description = connection.getHeaderField("icy-description");
            String metaint = connection.getHeaderField("icy-metaint");
            // With none of the four headers the answer counts as not a stream, and the finally
            // below still disconnects.
            if (name == null && genre == null && description == null && metaint == null) {
                return null;
            }
            String title = null;
            if (metaint != null) {
                // The audio runs metaint bytes, then one length byte counts 16-byte blocks of
                // metadata such as StreamTitle='Artist - Song';
                DataInputStream in = new DataInputStream(connection.getInputStream());
                // Skips exactly metaint audio bytes; readFully throws EOFException, an
                // IOException, if the stream ends first, and a header that is not a number goes to
                // the NumberFormatException handler below.
                in.readFully(new byte[Integer.parseInt(metaint.trim())]);
                // For example, a length byte of 2 gives a 32-byte block, and a length byte of 0
                // gives an empty block and so no title.
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                String text = new String(block, StandardCharsets.UTF_8);
                int start = text.indexOf("StreamTitle='");
                if (start >= 0) {
                    start += "StreamTitle='".length();
                    // If the closing quote and semicolon are missing, the title runs to the end of
                    // the block.
                    int end = text.indexOf("';", start);
                    // Unused bytes of the last block are zeros, which trim drops.
                    title = text.substring(start, end >= 0 ? end : text.length()).trim();
                }
            }
            return new ShoutcastMetadata(name, genre, description, title);
        } catch (NumberFormatException e) {
            // Rethrown as an IOException so that read reports a malformed icy-metaint as
            // ERROR_CONNECTION.
            throw new IOException(e);
        } finally {
            // Runs on every exit, including the null return and both throws, so each call releases
            // its connection.
            connection.disconnect();
        }
    }
}
