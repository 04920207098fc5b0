/*
 * An IntentService that loads, expands and saves Playlist objects on its worker thread and reports
 * each outcome by local broadcast. Progress is held in a status that is both a field and a value
 * in private SharedPreferences, so other components can query it through the static readStatus
 * helpers. LOAD reads a file through PlaylistFile into the static currentPlaylist. EXPAND rebuilds
 * currentPlaylist with tracks from resource string arrays through PlaylistBuilder and may then
 * save it. SAVE writes currentPlaylist out. CANCEL is acted on in onStartCommand on the main
 * thread by marking the in-flight file or builder cancelled, which the worker checks after each
 * step.
 */
package coom.choppa.lifeinsurance;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio595786_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every result and error broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Once set by CANCEL, nothing in this class clears it, so later intents handled by the same
     * instance see it as well.
     */
    private volatile boolean cancelled;
    /**
     * Static and shared by every instance: it is the input to EXPAND and SAVE and the output of
     * LOAD and EXPAND.
     */
    private static Playlist currentPlaylist;

    public Audio595786_PlaylistManager() {
        super("Audio595786_PlaylistManager");
    }

    /**
     * The trailing dot is stripped to name the SharedPreferences file used by readStatus and
     * setStatus.
     */
    public static String getActionPrefix() {
        return "coom.choppa.lifeinsurance.Audio595786.PlaylistManager.";
    }

    static PlaylistManagerStatus readStatus(ContextWrapper wrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
            // name of PlaylistManagerStatus.
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus(wrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus(wrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a read or write under any other status is
        // marked cancelled so the worker can stop.
        if (status != PlaylistManagerStatus.SAVING && playlistFile != null) {
            if (playlistFile.status == Playlist.PlaylistFile.FileStatus.READING || playlistFile.status == Playlist.PlaylistFile.FileStatus.WRITING) {
                playlistFile.status = Playlist.PlaylistFile.FileStatus.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.status == Playlist.PlaylistBuilder.BuilderStatus.PENDING || playlistBuilder.status == Playlist.PlaylistBuilder.BuilderStatus.RUNNING) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
        // lets it reach a job that onHandleIntent is still running, since queued intents are
        // handled one at a time. The CANCEL intent is still queued through super, and
        // onHandleIntent then does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if ("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.status = Playlist.PlaylistFile.FileStatus.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String pathname) {
        Intent intent = new Intent("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.action.LOAD", null, context, Audio595786_PlaylistManager.class);
        intent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILENAME", pathname);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Intent broadcastIntent;
            String filename;
            long maxAgeMillisecs;
            if ("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                filename = intent.getStringExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILENAME");
                // Without the extra, a saved playlist older than one day counts as STALE.
                maxAgeMillisecs = intent.getLongExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                // A null or empty filename ends in ERROR_LOADING without touching any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load, whatever it returned, and it takes
                    // precedence over a loaded playlist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast so receivers can read it
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The STATUS extra carries the reason set by loadPlaylist, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // A local copy, so that later writes to the static field do not change the base
                // used here.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    playlist = null;
                    int filesResId = intent.getIntExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then ends in ERROR_SAVING
                    // and broadcasts an error after the expansion has already been announced.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources;
                    Playlist.PlaylistBuilder builder;
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if ((resources = getResources()) != null) {
                        // The new builder keeps the base playlist's id, name and metadata. The
                        // tracks come from the four parallel resource arrays.
                        builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                        // Published before the work starts so that CANCEL or onDestroy can cancel
                        // it mid-build.
                        this.playlistBuilder = builder;
                        String[] urls = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(typesResId);
                        builder.description = basePlaylist.description;
                        builder.artwork = basePlaylist.artwork;
                        builder.author = basePlaylist.author;
                        builder.website = basePlaylist.website;
                        playlist = builder.addTracks(urls, titles, descriptions, trackTypes).build();
                    }
                    // A builder cancelled by CANCEL or onDestroy wins over a playlist that was
                    // still built.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService receives the base playlist before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else {
                if ("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistManagerStatus.SAVING);
                    // savePlaylist itself reports ERROR_SAVING if currentPlaylist is null or the
                    // filename is missing.
                    savePlaylist(currentPlaylist, intent.getStringExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILENAME"));
                } else if ("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.action.CANCEL".equals(action)) {

                }
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long currentTime;
        long age;
        // A new PlaylistFile for each load is stored in the field so that CANCEL and onDestroy can
        // mark it cancelled while read runs.
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before reading, so the read's own duration does not count toward
            // the file's age.
            currentTime = System.currentTimeMillis();
            this.playlistFile.read(this, filename);
            // A cancelled read returns without a new status, and the caller reports it as
            // CANCELLED_LOADING. A failed read ends in ERROR_LOADING.
            if (this.playlistFile.isCancelled() || this.playlistFile.status == Playlist.PlaylistFile.FileStatus.FAILED) {
                if (this.playlistFile.status == Playlist.PlaylistFile.FileStatus.FAILED) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                return null;
            }
            age = currentTime - this.playlistFile.savedAt;
            // Example: with the one-day default, a file saved two days ago gives an age above
            // 86,400,000 ms and is STALE. A negative age, a save time in the future, is also
            // treated as STALE.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistManagerStatus.STALE);
                return null;
            }
            Playlist playlist = new Playlist(this.playlistFile, this, (byte) 0);
            setStatus(PlaylistManagerStatus.FRESH);
            // AudioService is told here, but currentPlaylist is only set by the caller after its
            // cancellation check.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        DataOutputStream out = null;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // The new file is stored in the field so CANCEL can mark it; onDestroy skips it
                // because the status is SAVING.
                this.playlistFile = new Playlist.PlaylistFile(playlist);
                try {
                    playlistFile.status = Playlist.PlaylistFile.FileStatus.WRITING;
                    try {
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.status = Playlist.PlaylistFile.FileStatus.COMPLETE;
                    } catch (IOException saveEx) {
                        playlistFile.status = Playlist.PlaylistFile.FileStatus.FAILED;
                        // Rethrown so the outer catch skips the SAVED broadcast and falls through
                        // to ERROR_SAVING.
                        throw saveEx;
                    } finally {
                        // close runs even if flush throws; an exception from either reaches the
                        // outer catch.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Reached only after the write, flush and close all succeeded.
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or any IOException during the
        // save.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for this instance, then the value is stored with commit, which
     * writes synchronously, so readStatus in other components sees the new value at once.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra always carries the status at the time of the call; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("coom.choppa.lifeinsurance.Audio595786.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("coom.choppa.lifeinsurance.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
