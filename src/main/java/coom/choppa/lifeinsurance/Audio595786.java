/*
 * Runs the main screen. On create it registers for the playlist manager's local broadcasts, binds
 * the audio cache service and asks the playlist manager to load the saved playlist. A
 * PLAYLIST_NOT_LOADED broadcast makes it request the built-in playlist from resource arrays, and
 * the loaded or expanded broadcasts refill the track list. A tap on a track opens the progress
 * dialog (3) and then reads stream metadata, file tags or neither. One of the nested listeners
 * then fills the shared trackInfo fields, composes the text and shows dialog 2. cacheService is
 * set only between onServiceConnected and onServiceDisconnected, so lookups allow for null.
 */
package coom.choppa.lifeinsurance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

/**
 * The main screen: the app's artwork above the current playlist. Tapping a track shows its track
 * info (dialog 2) after a progress dialog (dialog 3) while it is read.
 */
public class Audio595786 extends Activity implements AdapterView.OnItemClickListener, ServiceConnection {
    /**
     * PLAYLIST_FILE names the app-private file the playlist is loaded from and saved to after
     * expanding. CACHE_FILE is handed to the cache service as its current file once the binding
     * connects.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";

    /**
     * Prefixes for talking with Audio595786_PlaylistManager; the names are appended, so the loaded
     * broadcast's action is ACTION + "broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION = "coom.choppa.lifeinsurance.Audio595786.PlaylistManager.";
    private static final String EXTRA = "coom.choppa.lifeinsurance.PlaylistManager.extra.";

    /**
     * The parts of the track info text. Every reader sets all six before composeTrackInfoText
     * joins them, and join leaves out the empty ones.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    boolean showingTrackInfo;
    /** The url of the last track whose stream could not be read. */
    String lastBadUrl;
    /**
     * Null until the binding connects and again after it disconnects.
     */
    AudioCacheService cacheService;

    /**
     * Dialog 2's message. onCreateDialog reads it only when the dialog is built, which is why
     * every reader removes dialog 2 before showing it again.
     */
    private String trackInfoText = "";
    /**
     * One row per track of the current playlist, in playlist order, so a row's position is the
     * track's index in onItemClick.
     */
    private ArrayAdapter<String> trackTitles;

    /**
     * The filter admits only LOADED, EXPANDED and NOT_LOADED, so every action other than
     * NOT_LOADED redraws the list from the current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((ACTION + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(trackTitles);
        list.setOnItemClickListener(this);

        // The default category lets broadcasts that carry CATEGORY_DEFAULT match, since all of an
        // intent's categories must be in the filter.
        IntentFilter filter = new IntentFilter(ACTION + "broadcast.PLAYLIST_LOADED");
        filter.addAction(ACTION + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(ACTION + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so a quick result is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding is asynchronous, so cacheService may still be null when the first track is
        // tapped; localPath allows for that.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        startService(Audio595786_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // These calls undo the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast relies on the service returning a LocalBinder for AudioCacheService.
        cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
        cacheService.setCurrentFile(CACHE_FILE, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    /**
     * The saved playlist did not load, so the app's own playlist is built from its string arrays
     * and saved for the next start.
     */
    private void expandPlaylist() {
        // A playlist named after the package and the app name becomes current before the expand
        // request starts.
        Audio595786_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(getPackageName(), getString(R.string.app_name)).build());
        // The request carries resource ids rather than the arrays. FILENAME together with
        // SAVE_AFTER_EXPANDING has the manager write the result to PLAYLIST_FILE, so the next load
        // can find it.
        Intent intent = new Intent(ACTION + "action.EXPAND", null, this, Audio595786_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        // The list is cleared first so that a second broadcast does not add the titles twice. A
        // null playlist leaves the list empty.
        trackTitles.clear();
        Playlist playlist = Audio595786_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            for (AudioItem track : playlist.tracks) {
                trackTitles.add(track.title);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes tracks directly because showPlaylist added one row per track, in
        // order.
        AudioItem item = Audio595786_PlaylistManager.getCurrentPlaylist().tracks.get(position);
        // The progress dialog stays until a reader's callback removes it. Every branch below ends
        // in removeDialog(3).
        showDialog(3);
        // Streams go to MetadataReader, with ShowNoTrackInfo as its failure callback. Both
        // listeners keep this activity and the tapped item.
        if (item.isStream()) {
            MetadataReader.read(item.url, new StreamMetadataListener(this, item), new ShowNoTrackInfo(this));
            return;
        }
        String path = localPath(item.url);
        if (path != null && new File(path).exists()) {
            TrackTags.read(path, new TrackTagsListener(this, item), new ShowNoTrackInfo(this));
        } else {
            new ShowTitleAndDescription(this, item).run();
        }
    }

    /**
     * Where the track's audio lies on this device: its file in the audio cache, or the url itself
     * when it names a local file. Null for a track that is only on the network.
     */
    private String localPath(String url) {
        if (cacheService != null && cacheService.inCache(url)) {
            return cacheService.getPath(url);
        }
        Uri uri = Uri.parse(url);
        return uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Android calls this only the first time an id is shown after it was removed, so the
        // message is fixed when the dialog is built.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows a stream's track info with its shoutcast data.
     */
    static void showStreamInfo(Audio595786 activity, AudioItem item, ShoutcastMetadata metadata) {
        // The order matters: the progress dialog goes, the fields and text are set, and the old
        // dialog 2 is removed before showDialog(2) builds it with the new text.
        activity.removeDialog(3);
        clearLastBadUrl(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // The shoutcast name, genre, description and stream title become one block with one line
        // each; null or empty parts are skipped.
        activity.trackInfoShoutcast = join(metadata.name, metadata.genre, metadata.description, metadata.streamTitle);
        activity.trackInfoDescription = item.description;
        composeTrackInfoText(activity);
        activity.showingTrackInfo = true;
        removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    /**
     * Composes the track info dialog's text from the fields that are not empty.
     */
    static void composeTrackInfoText(Audio595786 activity) {
        activity.trackInfoText = join(activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription);
    }

    /**
     * A read finished well, so the url whose read failed last is forgotten.
     */
    static void clearLastBadUrl(Audio595786 activity) {
        activity.lastBadUrl = null;
    }

    /**
     * Drops a track info dialog still built, so that showDialog(2) builds it with the new text.
     */
    static void removeTrackInfoDialog(Audio595786 activity) {
        activity.removeDialog(2);
    }

    /**
     * The newline is added only when text already holds a value. For example, join("A", "", null,
     * "B") gives "A\nB", and join() or all empty values give "".
     */
    private static String join(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    /**
     * Passes loaded metadata on to the activity and, on an error, remembers the url
     * of the item that failed.
     */
    static final class StreamMetadataListener implements MetadataReader.MetadataListener {
        StreamMetadataListener(Audio595786 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(ShoutcastMetadata metadata) {
            // The metadata is tied to the item captured when this listener was created.
            Audio595786.showStreamInfo(outer, item, metadata);
        }

        @Override
        public final void onError(String url, int errorType) {
            // Only a stream that can't be reached or sends no metadata records its url in
            // lastBadUrl. Every other type is ignored.
            switch (errorType) {
                default:
                    break;

                case MetadataReader.ERROR_NOT_A_STREAM:
                case MetadataReader.ERROR_CONNECTION:
                    outer.lastBadUrl = url;
                    break;
            }
        }

        private final Audio595786 outer;
        private final AudioItem item;
    }

    /**
     * This listener gets the track tags and displays them in the track info dialog.
     */
    static final class TrackTagsListener implements TrackInfoListener {
        TrackTagsListener(Audio595786 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackTags tags) {
            // Tags are delivered through a callback, so the progress dialog shown in onItemClick
            // is removed here.
            outer.removeDialog(3);
            Audio595786.clearLastBadUrl(outer);
            outer.trackInfoTitle = item.title;
            // Null tags clear artist, album and year, so values from an earlier track never show
            // in the dialog.
            if (tags != null) {
                outer.trackInfoArtist = tags.artist;
                outer.trackInfoAlbum = tags.album;
                outer.trackInfoYear = tags.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // This field is always cleared here, because tags read by this listener carry no
            // shoutcast data.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio595786.composeTrackInfoText(outer);
            // The flag is set before showDialog(2) is called.
            outer.showingTrackInfo = true;
            Audio595786.removeTrackInfoDialog(outer);
            outer.showDialog(2);
        }

        private final Audio595786 outer;
        private final AudioItem item;
    }

    /**
     * Shows the track info dialog with only the item's title and description.
     */
    static final class ShowTitleAndDescription implements Runnable {
        ShowTitleAndDescription(Audio595786 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This runs synchronously from onItemClick, so dialog 3 is removed right after it was
            // shown.
            outer.removeDialog(3);
            Audio595786.clearLastBadUrl(outer);
            Audio595786.removeTrackInfoDialog(outer);
            // Every tag field is cleared, so nothing from an earlier track carries into the
            // dialog. Only the title and description come from the item.
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio595786.composeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        private final Audio595786 outer;
        private final AudioItem item;
    }

    /**
     * Dismisses the progress dialog and shows a Toast telling that no track info is available.
     */
    static final class ShowNoTrackInfo implements Runnable {
        ShowNoTrackInfo(Audio595786 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // removeDialog drops the cached dialog, so a later showDialog(3) builds it again.
            outer.removeDialog(3);
            // Dialog 2 and the trackInfo fields keep the values of the last track shown.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        private final Audio595786 outer;
    }
}
