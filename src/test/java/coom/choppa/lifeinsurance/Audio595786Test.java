/*
 * Runs the main activity under Robolectric against a local HTTP server and checks its playlist and
 * track info behaviour. setUp serves three kinds of answer: /live with icy- headers and one
 * metadata block, /missing with 404, and any other path with a plain 200 body. Tests save a
 * playlist through Audio595786_PlaylistManager's SAVE action and clear the in-memory playlist, so
 * the next start must load the file. They then tap tracks and read the dialog or toast that
 * follows.
 */
package coom.choppa.lifeinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Audio595786Test {
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = Host.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/live")) {
                exchange.getResponseHeaders().add("icy-name", "Name");
                exchange.getResponseHeaders().add("icy-genre", "Genre");
                exchange.getResponseHeaders().add("icy-description", "About");
                exchange.getResponseHeaders().add("icy-metaint", "16");
            }
            // Every path gets the same body, but only /live announces an interval, so elsewhere
            // the body is never read as metadata.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // With icy-metaint 16, the reader skips these 16 bytes and reads the length byte
                // 2. It then reads a 32-byte block whose zero padding trim removes, which gives
                // the title Now playing.
                out.write(new byte[16]);
                out.write(2);
                out.write(java.util.Arrays.copyOf("StreamTitle='Now playing';".getBytes(StandardCharsets.UTF_8), 32));
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audio595786 start() throws Exception {
        Audio595786 activity = Robolectric.buildActivity(Audio595786.class).setup().get();
        // host.run comes after setup and before any check, the order every test here keeps.
        host.run();
        return activity;
    }

    private static String titles(Audio595786 activity) {
        ListView tracks = activity.findViewById(R.id.tracks);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tracks.getCount(); i++) {
            titles.append(tracks.getItemAtPosition(i)).append(';');
        }
        return titles.toString();
    }

    /** Saves a playlist of these tracks as the app's playlist file, for the next start to load. */
    private void savePlaylist(String[] urls, String[] types) throws Exception {
        // Only as many titles and descriptions are used as there are urls, so the later entries of
        // these four-entry arrays are ignored.
        Audio595786_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(urls, new String[] { "First", "Second", "Third", "Fourth" },
                        new String[] { "One", "Two", "Three", "Four" }, types).build());
        host.start(new Intent("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.action.SAVE", null,
                host.app, Audio595786_PlaylistManager.class)
                .putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILENAME", Audio595786.PLAYLIST_FILE));
        // Clearing the shared current playlist makes the next start read the saved file rather
        // than reuse the one in memory.
        Audio595786_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Taps the track and returns the text of the track info dialog that follows. */
    private static String tap(Audio595786 activity, int position) throws Exception {
        ((ListView) activity.findViewById(R.id.tracks)).performItemClick(null, position, position);
        Host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so without this exclusion a progress dialog
            // could end the wait.
            return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // Joining the message lines with semicolons lets one string compare the whole dialog.
        return shadowOf(dialog).getMessage().toString().replace('\n', ';');
    }

    /** Taps the track and returns the toast that tells its info could not be read. */
    private static String tapForToast(Audio595786 activity, int position) throws Exception {
        // Resetting first clears an earlier tap's toast, so the wait below ends only on a toast
        // from this tap.
        ShadowToast.reset();
        ((ListView) activity.findViewById(R.id.tracks)).performItemClick(null, position, position);
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstStartSavesTheAppsPlaylistAndTheNextStartLoadsIt() throws Exception {
        ActivityController<Audio595786> first = Robolectric.buildActivity(Audio595786.class).setup();
        host.run();
        assertEquals("Welcome;Your policy;Live radio;", titles(first.get()));
        // SAVED after the first start and FRESH after the second tell a new save apart from a
        // loaded file.
        assertEquals(PlaylistManagerStatus.SAVED, Audio595786_PlaylistManager.readStatus(host.app));
        first.pause().stop().destroy();

        Audio595786_PlaylistManager.setCurrentPlaylist(null);
        Audio595786 next = start();
        assertEquals("Welcome;Your policy;Live radio;", titles(next));
        assertEquals(PlaylistManagerStatus.FRESH, Audio595786_PlaylistManager.readStatus(host.app));
        AspectRatioImageView artwork = next.findViewById(R.id.artwork);
        assertTrue(artwork.getMeasuredWidth() > 0);
        // Checks a 16:9 shape to within a pixel: a delta of 160 on 160 times h against 90 times w
        // allows h to differ from 9w/16 by at most 1, as with w 320 and h 180.
        assertEquals(160 * artwork.getMeasuredHeight(), 90 * artwork.getMeasuredWidth(), 160);
    }

    @Test
    public void tappingATrackShowsItsTrackInfo() throws Exception {
        File raw = new File(host.app.getFilesDir(), "raw.mp3");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            // Writes twenty identical 417-byte frames with a fixed three-byte header, which
            // Mp3File accepts, then saves a copy carrying an ID3v2.4 tag.
            for (int i = 0; i < 20; i++) {
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                out.write(frame);
            }
        }
        Mp3File mp3 = new Mp3File(raw.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Artist");
        tag.setAlbum("Album");
        tag.setYear("2024");
        mp3.setId3v2Tag(tag);
        String tagged = new File(host.app.getFilesDir(), "tagged.mp3").getPath();
        mp3.save(tagged);
        // The first track is the tagged file, the second the /live stream, and the third a
        // file-type track whose path is a URL.
        savePlaylist(new String[] { tagged, Host.url(server, "/live"), Host.url(server, "/none.mp3") },
                new String[] { "file", "stream", "file" });

        Audio595786 activity = start();
        // The dialog lists the title, then the file's tags or the stream's metadata, then the
        // description.
        assertEquals("First;Artist;Album;2024;One", tap(activity, 0));
        // Name, Genre, About and Now playing come from the /live headers and the metadata block
        // traced in setUp.
        assertEquals("Second;Name;Genre;About;Now playing;Two", tap(activity, 1));
        assertEquals("Third;Three", tap(activity, 2));
    }

    @Test
    public void aFailedReadShowsAToast() throws Exception {
        int closed;
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        File unreadable = new File(host.app.getFilesDir(), "unreadable.mp3");
        try (FileOutputStream out = new FileOutputStream(unreadable)) {
            out.write("not audio".getBytes(StandardCharsets.UTF_8));
        }
        String unreachable = "http://127.0.0.1:" + closed + "/live";
        // These four reach each failing path: a refused connection, HTTP 404, a 200 answer without
        // icy- headers, and a file mp3agic cannot parse.
        savePlaylist(new String[] { unreachable, Host.url(server, "/missing"), Host.url(server, "/plain"), unreadable.getPath() },
                new String[] { "stream", "stream", "stream", "file" });
        Audio595786 activity = start();

        String toast = activity.getString(R.string.unable_to_get_track_info);
        assertEquals(toast, tapForToast(activity, 0));
        // A connection error records its url as the last bad one.
        assertEquals(unreachable, activity.lastBadUrl);
        // An HTTP error is not recorded; a server without stream metadata is.
        activity.lastBadUrl = null;
        assertEquals(toast, tapForToast(activity, 1));
        assertNull(activity.lastBadUrl);
        assertEquals(toast, tapForToast(activity, 2));
        assertEquals(Host.url(server, "/plain"), activity.lastBadUrl);
        // An unreadable file gives the same toast as the failing streams.
        assertEquals(toast, tapForToast(activity, 3));
    }
}
