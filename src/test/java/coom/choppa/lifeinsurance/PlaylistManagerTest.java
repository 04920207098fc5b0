/*
 * Tests that drive Audio595786_PlaylistManager through Host by sending it load, save, expand and
 * cancel intents, then checking the broadcasts, the current playlist, the stored status and the
 * files written. A fresh Host per test clears earlier state, and caught() turns the broadcasts
 * received since its last call into one string.
 */
package coom.choppa.lifeinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built by adding "action." or "broadcast." and a name to this prefix.
     */
    private static final String ACTION = "coom.choppa.lifeinsurance.Audio595786.PlaylistManager.";
    private static final String EXTRA = "coom.choppa.lifeinsurance.PlaylistManager.extra.";

    private Host host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new Host();
        // Registered after Host has reset the broadcast manager, so only this test's broadcasts
        // are collected.
        broadcasts = host.listen(ACTION + "broadcast.PLAYLIST_LOADED", ACTION + "broadcast.PLAYLIST_NOT_LOADED",
                ACTION + "broadcast.PLAYLIST_EXPANDED", ACTION + "broadcast.PLAYLIST_SAVED", ACTION + "broadcast.ERROR");
    }

    /**
     * The explicit component is what lets Host.start resolve the service class.
     */
    private Intent intent(String action, String filename) {
        return new Intent(ACTION + "action." + action, null, host.app, Audio595786_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent(String filename) {
        // Resource ids of string arrays; with SAVE_AFTER_EXPANDING set, the first test expects a
        // PLAYLIST_SAVED broadcast right after PLAYLIST_EXPANDED.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The broadcast actions caught, and the STATUS extra where one came with it. */
    private String caught() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, a broadcast.ERROR intent with STATUS ERROR_SAVING becomes
            // "ERROR:ERROR_SAVING", and one with no STATUS becomes just its action name.
            text.append(intent.getAction().substring((ACTION + "broadcast.").length()))
                    .append(status != null ? ":" + status : "").append(' ');
        }
        // Clearing makes each assertion see only what arrived since the last call.
        broadcasts.clear();
        return text.toString().trim();
    }

    private static Playlist playlist(String... urls) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.description = "description";
        builder.author = "author";
        // The arrays have different lengths; with two urls, the save test expects the second track
        // to have title "two", an empty description and type "stream".
        return builder.addTracks(urls, new String[] { "one", "two" }, new String[] { "first" }, new String[] { "file", "stream" }).build();
    }

    @Test
    public void expandsTheCurrentPlaylistFromStringArraysAndSavesIt() throws Exception {
        // The assertions below expect exactly three tracks after expanding, the last one titled
        // "Live radio" and a stream.
        Audio595786_PlaylistManager.setCurrentPlaylist(playlist());
        host.start(expandIntent("expanded"));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", caught());
        Playlist expanded = Audio595786_PlaylistManager.getCurrentPlaylist();
        assertEquals("id", expanded.id);
        assertEquals("author", expanded.author);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Live radio", expanded.tracks.get(2).title);
        assertTrue(expanded.tracks.get(2).isStream());
        assertEquals(PlaylistManagerStatus.SAVED, Audio595786_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void savesAndLoadsBackAnEqualPlaylist() throws Exception {
        Playlist saved = playlist("http://localhost/1.mp3", "http://localhost/2");
        Audio595786_PlaylistManager.setCurrentPlaylist(saved);
        host.start(intent("SAVE", "saved"));
        // Clearing the current playlist means the loaded one can only come from the saved file.
        Audio595786_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audio595786_PlaylistManager.createLoadIntent(host.app, "saved"));
        assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED", caught());
        assertEquals(PlaylistManagerStatus.FRESH, Audio595786_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio595786_PlaylistManager.getCurrentPlaylist();
        for (Playlist playlist : new Playlist[] { saved, loaded }) {
            // artwork and website are never set in playlist(), so both print as null on each side.
            assertEquals("id name description null author null", playlist.id + " " + playlist.name + " "
                    + playlist.description + " " + playlist.artwork + " " + playlist.author + " " + playlist.website);
            assertEquals(2, playlist.tracks.size());
            AudioItem second = playlist.tracks.get(1);
            assertEquals("http://localhost/2 two  stream", second.url + " " + second.title + " " + second.description + " " + second.trackType);
        }
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Audio595786_PlaylistManager.setCurrentPlaylist(playlist("http://localhost/1.mp3"));
        host.start(intent("SAVE", "saved"));
        caught();
        // CANCEL runs on the main thread and reaches the work that the worker takes up after it.
        Audio595786_PlaylistManager manager = Robolectric.buildService(Audio595786_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onStartCommand(Audio595786_PlaylistManager.createLoadIntent(host.app, "saved"), 0, 2);
        manager.onStartCommand(expandIntent("expanded"), 0, 3);
        // Runs the queued load and expand on the worker looper.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        // Delivers the broadcasts that the worker posted to the main thread.
        Host.idle();
        assertEquals("ERROR:CANCELLED_LOADING ERROR:CANCELLED_EXPANDING", caught());
        // The cancelled expand never wrote its file, even though SAVE_AFTER_EXPANDING was set.
        assertFalse(host.app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void reportsWhatCouldNotBeDone() throws Exception {
        // Host left no current playlist, so the five starts produce, in order: missing file
        // NOT_FOUND, empty name ERROR_LOADING, unparsable file ERROR_LOADING, expand
        // ERROR_EXPANDING and save ERROR_SAVING.
        host.start(Audio595786_PlaylistManager.createLoadIntent(host.app, "missing"));
        host.start(Audio595786_PlaylistManager.createLoadIntent(host.app, ""));
        try (FileOutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        host.start(Audio595786_PlaylistManager.createLoadIntent(host.app, "broken"));
        host.start(expandIntent("expanded"));
        host.start(intent("SAVE", "saved"));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND ERROR:ERROR_LOADING PLAYLIST_NOT_LOADED:ERROR_LOADING "
                + "ERROR:ERROR_EXPANDING ERROR:ERROR_SAVING", caught());

        Audio595786_PlaylistManager.setCurrentPlaylist(playlist("http://localhost/1.mp3"));
        host.start(intent("SAVE", "old"));
        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE below, so the load
        // reports STALE.
        Thread.sleep(5);
        host.start(Audio595786_PlaylistManager.createLoadIntent(host.app, "old")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_SAVED PLAYLIST_NOT_LOADED:STALE", caught());
    }

    @Test
    public void statusReadersTellWhatTheManagerIsDoing() {
        // Writes STATUS straight into the manager's preferences, which is what the status readers
        // read.
        host.app.getSharedPreferences("coom.choppa.lifeinsurance.Audio595786.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio595786_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio595786_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audio595786_PlaylistManager.isSavingOrExpanding(host.app));
        host.app.getSharedPreferences("coom.choppa.lifeinsurance.Audio595786.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // LOADING counts only as loading-or-expanding, while EXPANDING satisfied all three
        // readers.
        assertFalse(Audio595786_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio595786_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audio595786_PlaylistManager.isSavingOrExpanding(host.app));
    }
}
