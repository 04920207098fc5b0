/*
 * Runs an Android service that keeps the current map of cached audio files keyed by URL, starts
 * downloads through FileDownloader and persists or restores whole maps through AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Start commands and bound callers enter through
 * enqueueAudioFile, deleteAudioFile, loadFile and saveFile. Those helper services report back by
 * local broadcast to the four inner receivers. The receivers update item status, the pending-URL
 * set, the download counter and the progress notification, then rebroadcast results under
 * AudioCache actions. A static registry hands maps between components by file name. savingFile,
 * loadingFile and currentFileName keep saves and loads aligned with the map in use.
 */
package coom.choppa.lifeinsurance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
    /**
     * Handles the five FileDownloader actions. A broadcast is acted on only when it names the
     * current cache file or its URL is tracked by the current map; a broadcast missing FROM_URI or
     * with an empty one is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String file = intent.getStringExtra("coom.choppa.lifeinsurance.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without AUDIO_CACHE_FILENAME gives a null file, so isCurrent is false
            // and only the tracked check can admit the URL.
            boolean isCurrent = file != null && file.equals(currentFileName);

            if ("coom.choppa.lifeinsurance.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrent || cacheMap.isTracked(from))
                    {
                        String to = intent.getStringExtra("coom.choppa.lifeinsurance.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // enqueueAudioFile has usually already added this URL; the ArraySet keeps
                        // one entry, so a repeat add changes nothing and does not raise
                        // activeDownloads.
                        addPending(from);
                        broadcastDownloading(from, to);
                    }
                }
            }

            if ("coom.choppa.lifeinsurance.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrent || cacheMap.isTracked(from))
                    {
                        String to = intent.getStringExtra("coom.choppa.lifeinsurance.extra.TO_PATH");
                        cacheMap.setPinned(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // Fires the PendingIntent passed to enqueueAudioFile. A cancelled intent
                        // is swallowed so that the bookkeeping below still runs.
                        if (intent.getBooleanExtra("coom.choppa.lifeinsurance.extra.AUTOPLAY", false))
                        {
                            PendingIntent pending = intent.getParcelableExtra("coom.choppa.lifeinsurance.extra.AUTOPLAY_INTENT");
                            if (pending != null)
                            {
                                try
                                {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Must be computed before removePending. After removal, isPending(from) is
                        // false, and a pending download of another file would never release its
                        // count.
                        boolean doFinish = isCurrent || isPending(from);

                        removePending(from);
                        broadcastDownloaded(from, to);

                        // Keeps activeDownloads balanced: only a download counted here or started
                        // for the current file decrements it, and the last one triggers the save
                        // and leaves the foreground.
                        if (doFinish)
                        {
                            onDownloadFinished();
                        }
                    }

                    // Downloads for another cache file are recorded in that file.
                    if (!isCurrent)
                    {
                        // Runs whether or not the URL is tracked here; sendSetDownloaded returns
                        // at once when file, from or path is null or empty.
                        String path = intent.getStringExtra("coom.choppa.lifeinsurance.extra.TO_PATH");
                        sendSetDownloaded(file, from, path, intent);
                    }
                }
            }

            // Progress only updates the notification; item status and broadcasts are left alone.
            if ("coom.choppa.lifeinsurance.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrent || cacheMap.isTracked(from))
                    {
                        long progress = intent.getLongExtra("coom.choppa.lifeinsurance.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("coom.choppa.lifeinsurance.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("coom.choppa.lifeinsurance.extra.TO_PATH");

                        String fileName = path != null ? baseName(path) : "";

                        // Reuses the single shared builder and notification id, so each update
                        // replaces the last, and setOnlyAlertOnce keeps repeated updates silent.
                        Notification n = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Same id that enqueueAudioFile passes to startForeground, so this
                        // rewrites the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            // A cancel sends no AudioCache broadcast of its own here; only the status change
            // reports it.
            if ("coom.choppa.lifeinsurance.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrent || cacheMap.isTracked(from))
                    {
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(from))
                        {
                            removePending(from);
                            onDownloadFinished();
                        }
                    }
                }
            }

            if ("coom.choppa.lifeinsurance.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (isCurrent || cacheMap.isTracked(from))
                    {
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);

                        String error = intent.getStringExtra("coom.choppa.lifeinsurance.extra.ERROR_MESSAGE");

                        // A non-empty message is forwarded without a FILE extra. Otherwise the
                        // generic error carries FILE as an empty string.
                        if (error != null && error.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("coom.choppa.lifeinsurance.extra.ERROR_MESSAGE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastGenericError();
                        }

                        // Same release rule as for DOWNLOADED; here the pending check comes before
                        // removal, so no saved flag is needed.
                        if (isCurrent || isPending(from))
                        {
                            removePending(from);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only a result naming the file now being saved counts.
     * Each of saved, cancelled and error clears savingFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("coom.choppa.lifeinsurance.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");

                if (file != null && file.equals(savingFile))
                {
                    // Stamping lastSaveTime makes isChangedSinceSave false until the next status
                    // change stamps lastRequestTime again.
                    updateLastSaveTime();
                    broadcastFileSaved(file);
                    savingFile = "";

                    // savingFile is cleared first, so a later save of the same name is no longer
                    // treated as a duplicate.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0)
                    {
                        loadFile(queuedLoadFile);
                        // loadFile clears queuedLoadFile only when it actually starts the load.
                        // This line also clears it when loadFile skipped because that file was
                        // already loading.
                        queuedLoadFile = "";
                    }
                }
            }

            if ("coom.choppa.lifeinsurance.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");

                if (file != null && file.equals(savingFile))
                {
                    broadcastCancelled(file);
                    savingFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0)
                    {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }

            if ("coom.choppa.lifeinsurance.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");

                if (file != null && file.equals(savingFile))
                {
                    broadcastGenericError();
                    savingFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0)
                    {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. With MERGE_AND_DELETE set, the loaded map is merged
     * into the current one. Otherwise a plain load takes effect only when it names the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("coom.choppa.lifeinsurance.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");

                if (file != null && file.length() > 0)
                {
                    if (intent.getBooleanExtra("coom.choppa.lifeinsurance.extra.MERGE_AND_DELETE", false))
                    {
                        // mergeAndDelete returns false when the file is the current one or no map
                        // is registered under its name; then nothing is broadcast.
                        if (mergeAndDelete(file))
                        {
                            updateLastRequestTime();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentFileName))
                    {
                        // load is true, so a registered map for this name takes over the entries
                        // of the map in use. If none is registered, setCurrentFile calls
                        // loadFile(file). That call does nothing because loadingFile still equals
                        // file until it is cleared below.
                        setCurrentFile(file, true);

                        if (file.equals(queuedLoadFile))
                        {
                            queuedLoadFile = "";
                        }

                        updateLastRequestTime();
                        broadcastLoaded(file);
                        // Cleared last; clearing earlier would let the setCurrentFile call above
                        // start the same load again.
                        loadingFile = "";
                    }
                }
            }

            if ("coom.choppa.lifeinsurance.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");

                // Only a cancel for the file being loaded is reported; a stale one for another
                // name is dropped.
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }

            if ("coom.choppa.lifeinsurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String file = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");

                if (intent.getBooleanExtra("coom.choppa.lifeinsurance.extra.MERGE_AND_DELETE", false))
                {
                    // Records the name in preferences so wasNotFound reports true for it later;
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, file);
                }
                else
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }

            if ("coom.choppa.lifeinsurance.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");

                // Errors from merge loads are dropped silently; only a plain load for the loading
                // file reports a generic error.
                if (!intent.getBooleanExtra("coom.choppa.lifeinsurance.extra.MERGE_AND_DELETE", false))
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for a cache file other than
     * the current one. Each action returns after its branch, so one intent runs at most one
     * branch.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("coom.choppa.lifeinsurance.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String from = intent.getStringExtra("coom.choppa.lifeinsurance.extra.KEY");
                if (from != null && from.length() > 0)
                {
                    String path = intent.getStringExtra("coom.choppa.lifeinsurance.extra.PATH");

                    if (intent.getBooleanExtra("coom.choppa.lifeinsurance.extra.AUTOPLAY", false))
                    {
                        PendingIntent pending = intent.getParcelableExtra("coom.choppa.lifeinsurance.extra.AUTOPLAY_INTENT");
                        if (pending != null)
                        {
                            try
                            {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only a URL still pending here releases the download count; a download
                    // finished elsewhere is still announced to listeners.
                    if (isPending(from))
                    {
                        removePending(from);
                        broadcastDownloaded(from, path);
                        onDownloadFinished();
                    }
                    else
                    {
                        broadcastDownloaded(from, path);
                    }
                }
                return;
            }

            if ("coom.choppa.lifeinsurance.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("coom.choppa.lifeinsurance.extra.KEY");
                if (from != null && from.length() > 0)
                {
                    if (isPending(from))
                    {
                        removePending(from);
                        onDownloadFinished();
                    }
                }
                return;
            }

            if ("coom.choppa.lifeinsurance.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("coom.choppa.lifeinsurance.extra.KEY");
                if (from != null && from.length() > 0)
                {
                    if (isPending(from))
                    {
                        removePending(from);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Process-wide registry of maps by cache file name, shared by every instance and kept after
     * onDestroy. Created lazily by putMap; getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * key must not be null; an empty key returns false. Flags live in a private preferences file
     * named after this class, one boolean per name with the prefix "notfound_".
     */
    static boolean wasNotFound(Context context, String key)
    {
        if (key.length() <= 0)
        {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

        if (prefs == null)
        {
            return false;
        }

        return prefs.getBoolean("notfound_" + key, false);
    }

    /**
     * Null or empty keys are ignored. apply writes the flag in the background, while the in-memory
     * preferences see it at once.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key == null || key.length() <= 0)
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
        {
            return;
        }

        edit.putBoolean("notfound_" + key, true);
        edit.apply();
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getMap(String key)
    {
        if (key != null && key.length() > 0)
        {
            if (audioCaches != null)
            {
                return audioCaches.get(key);
            }
        }

        return null;
    }

    /**
     * A null map removes the name's entry; a null or empty key is ignored entirely.
     */
    public static void putMap(String key, AudioCacheMap map)
    {
        if (key != null && key.length() > 0)
        {
            if (audioCaches == null)
            {
                audioCaches = new ConcurrentHashMap<>();
            }

            if (map != null)
            {
                audioCaches.put(key, map);
            }
            else
            {
                audioCaches.remove(key);
            }
        }
    }

    /**
     * Name of the persisted file that cacheMap belongs to. It is empty until setCurrentFile runs
     * and is read by the receivers to match broadcasts.
     */
    String currentFileName;

    /**
     * Becomes null in onDestroy; each public accessor checks for null and returns a default
     * instead.
     */
    AudioCacheMap cacheMap;

    /**
     * Null whenever no URL is pending. removePending drops the empty set, so every reader must
     * null-check.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save in flight, empty when idle. It blocks a second save of the same name and
     * filters saver broadcasts. It is set to empty in onCreate, not in the constructor.
     */
    private String savingFile;
    /**
     * Name of the load in flight, empty when idle. It blocks a repeat loadFile for that name and
     * filters loader cancel and error broadcasts.
     */
    private String loadingFile;
    private String queuedLoadFile;
    /**
     * Compared with lastSaveTime. For example, a status change at 1000 ms after a save at 900 ms
     * makes the map count as changed; a save at 1200 ms clears that.
     */
    private long lastRequestTime;
    private long lastSaveTime;
    /**
     * Raised once per enqueueAudioFile call that passed the pending check and lowered by
     * onDownloadFinished. It never goes below zero, and reaching zero ends the foreground state.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once on first use; both the foreground notification and the progress updates draw from
     * this one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheMap.MapListener mapListener;
    private StatusListener listener;
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Runs before onCreate, so nothing here may use the Context. The callbacks below only call
     * getString and the broadcasters later, once the service is created.
     */
    public AudioCacheService()
    {
        currentFileName = "";
        pendingDownloads = null;
        queuedLoadFile = "";
        lastRequestTime = 0L;
        lastSaveTime = 0L;
        activeDownloads = 0;

        downloaderReceiver = null;
        saverReceiver = null;
        loaderReceiver = null;
        updaterReceiver = null;

        // Reports map-driven deletions as a DELETED broadcast, or as an ERROR broadcast carrying
        // the URL and a message naming the path.
        mapListener = new AudioCacheMap.MapListener()
        {
            public final void onDeleteResult(String url, String path, boolean deleted)
            {
                if (deleted)
                {
                    broadcastDeleted(url, path);
                }
                else
                {
                    broadcastErrorFor(
                            url,
                            getString(R.string.unable_to_delete_file, path));
                }
            }
        };

        cacheMap = new AudioCacheMap(mapListener);

        // Every status change stamps lastRequestTime, which is what makes isChangedSinceSave true.
        // That in turn lets saveCurrent write the map when downloads finish.
        listener = new CacheListener.StatusListener()
        {
            public final void onStatusChanged(String url, CacheItem.Status status)
            {
                updateLastRequestTime();

                broadcastStatusChanged(url, status);

                if (externalListener != null)
                {
                    externalListener.onStatusChanged(url, status);
                }
            }
        };
    }

    /**
     * Creates the set lazily, because removePending sets it back to null once it empties.
     */
    private void addPending(String url)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
     * receivers in this process whose filters include that category.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("coom.choppa.lifeinsurance.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("coom.choppa.lifeinsurance.extra.FROM_URI", url);
        intent.putExtra("coom.choppa.lifeinsurance.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("coom.choppa.lifeinsurance.extra.FROM_URI", url);
        intent.putExtra("coom.choppa.lifeinsurance.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("coom.choppa.lifeinsurance.extra.FROM_URI", url);
        intent.putExtra("coom.choppa.lifeinsurance.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastGenericError, this sets FILE to the affected URL so receivers can link the
     * message to an item.
     */
    final void broadcastErrorFor(String url, String error)
    {
        Intent intent = new Intent();
        intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("coom.choppa.lifeinsurance.extra.ERROR_MESSAGE", error);
        intent.putExtra("coom.choppa.lifeinsurance.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastFileSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("coom.choppa.lifeinsurance.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and sets FILE to an empty string, which marks the error as not tied to
     * any URL.
     */
    final void broadcastGenericError()
    {
        Intent intent = new Intent();
        intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("coom.choppa.lifeinsurance.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("coom.choppa.lifeinsurance.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String url, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as the enum constant's name, so receivers must turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("coom.choppa.lifeinsurance.extra.STATUS", status.name());
        intent.putExtra("coom.choppa.lifeinsurance.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * After onDestroy the map is null, and callers get CacheItem.empty() rather than null.
     */
    public final CacheItem get(String key)
    {
        return cacheMap != null ? cacheMap.get(key) : CacheItem.empty();
    }

    public final boolean inCache(String key)
    {
        return cacheMap != null ? cacheMap.inCache(key) : false;
    }

    final boolean isPending(String url)
    {
        // Safe on a null URL and on an empty or never-created set; both give false.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    public final boolean isTracked(String key)
    {
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }

    public final String getPath(String key)
    {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    /**
     * Returns false when there is no map, the URL is null or empty, the cache is unavailable or
     * the URL is not cached. Otherwise returns true, even when nothing could be deleted. A file
     * still on disk is removed asynchronously; an empty path returns true and changes nothing.
     */
    public final boolean deleteAudioFile(final String url)
    {
        if (cacheMap != null && url != null && url.length() > 0
                && CacheAvailability.isAvailable() && cacheMap.inCache(url))
        {
            final String path = cacheMap.getPath(url);
            if (path != null && path.length() > 0)
            {
                // The item is unpinned and reset to READY only in the callback after a successful
                // delete; a failure leaves it as it was and broadcasts an error.
                if (new File(path).exists())
                {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        public void onResult(boolean deleted)
                        {
                            if (deleted)
                            {
                                cacheMap.setPinned(url, false);
                                cacheMap.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            }
                            else
                            {
                                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }

                // The file is already gone, so the item is reset at once and no DELETED broadcast
                // is sent.
                cacheMap.setPinned(url, false);
                cacheMap.setStatus(url, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when the URL is already pending, already cached on disk or handed to
     * FileDownloader. Returns false for a null or empty URL, a missing map or an unavailable
     * cache, after the count has been released again.
     */
    public final boolean enqueueAudioFile(String url, boolean overwrite, boolean play, PendingIntent autoplay)
    {
        // Returning before the count rises keeps activeDownloads at one per pending URL; a repeat
        // request is neither counted nor re-downloaded.
        if (isPending(url))
        {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The count rises and the service enters the foreground before any of the checks below.
        // Each path that hands nothing to FileDownloader releases both again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && url != null && url.length() > 0)
        {
            // With overwrite false, a cached entry whose file is missing on disk falls through and
            // is downloaded again.
            if (!overwrite && cacheMap.inCache(url))
            {
                String path = cacheMap.getPath(url);
                if (new File(path).exists())
                {
                    cacheMap.setStatus(url, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("coom.choppa.lifeinsurance.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("coom.choppa.lifeinsurance.extra.FROM_URI", url);
                    intent.putExtra("coom.choppa.lifeinsurance.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    // Balances the increment above. If no other download is active, the map is
                    // saved when it has changed and the notification is removed.
                    onDownloadFinished();

                    return true;
                }
            }

            if (CacheAvailability.isAvailable())
            {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                File dir = new File(cacheMap.getCacheDir());
                // Makes sure the cache directory exists before a download path inside it is
                // chosen; mkdirs does nothing when it already exists.
                dir.mkdirs();

                String tempPath = cacheMap.newDownloadFilename(url);
                // TO_PATH below is read from the map only after this path is recorded, so the
                // order of these two calls must be kept.
                cacheMap.setDownloadPath(url, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("coom.choppa.lifeinsurance.extra.FROM_URI", url);
                intent.putExtra("coom.choppa.lifeinsurance.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("coom.choppa.lifeinsurance.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("coom.choppa.lifeinsurance.extra.AUTOPLAY", play);
                // The receiver compares this name with currentFileName when the download reports
                // back. If the current file has changed meanwhile, the DOWNLOADED result is passed
                // to AudioCacheUpdater under this name.
                intent.putExtra("coom.choppa.lifeinsurance.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("coom.choppa.lifeinsurance.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplay != null)
                {
                    intent.putExtra("coom.choppa.lifeinsurance.extra.AUTOPLAY_INTENT", autoplay);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the in-cache shortcut above is skipped.
                intent.putExtra("coom.choppa.lifeinsurance.extra.OVERWRITE", false);

                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra("coom.choppa.lifeinsurance.extra.UNACCEPTABLE_MIME_TYPES", mimes);

                startService(intent);

                // Added after startService returns. Local broadcasts are delivered on the main
                // thread, as this call runs, so no downloader broadcast for this URL is handled
                // before the add.
                addPending(url);
                return true;
            }
        }

        onDownloadFinished();
        return false;
    }

    public final boolean enqueueAudioFile(String url)
    {
        return enqueueAudioFile(url, false, false, null);
    }

    /**
     * Ignores a null or empty name and a name already loading. The result arrives later through
     * AudioCacheLoaderReceiver, and this method does not check whether a save is in flight.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("coom.choppa.lifeinsurance.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);

                if (filename.equals(queuedLoadFile))
                {
                    queuedLoadFile = "";
                }
            }
        }
    }

    final void saveFile(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * The map is registered under the file name before AudioCacheSaver starts. A second save of
     * the same name is ignored until a saver broadcast clears savingFile. Saves of other names are
     * not held back.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (map != null && !filename.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putMap(filename, map);
                intent.putExtra("coom.choppa.lifeinsurance.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map, an empty map is registered and a load is started, and the previous
     * entries are dropped. With one registered, it gets this service's listeners and, when load is
     * true, takes over the entries of the map in use.
     */
    final void setCurrentFile(String filename, boolean load)
    {
        AudioCacheMap map = getMap(filename);

        if (map == null)
        {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = listener;
            putMap(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            map.mapListener = mapListener;
            map.statusListener = listener;

            if (load && cacheMap != null && map != cacheMap)
            {
                // takeOver runs only when a different map was in use; it is skipped when the
                // registered map is already cacheMap.
                map.takeOver(cacheMap);
            }

            cacheMap = map;
        }

        currentFileName = filename;
    }

    public final void setItem(String url, boolean pinned)
    {
        if (cacheMap != null)
        {
            cacheMap.setPinned(url, pinned);
        }
    }

    public final void setProgress(String url, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setStatus(String url, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Called from each status change and after each successful load, so both count as changes
     * needing a save.
     */
    private void updateLastRequestTime()
    {
        lastRequestTime = System.currentTimeMillis();
    }

    private void updateLastSaveTime()
    {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * The clamp keeps an extra call from going negative, for example a cancel for the current file
     * that this instance never counted. Only the transition to zero saves and calls
     * stopForeground(true), which also removes the notification.
     */
    private void onDownloadFinished()
    {
        activeDownloads--;

        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Drops the set once empty, so pendingDownloads is either null or holds at least one URL.
     */
    private void removePending(String url)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(url);

            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Saves under currentFileName; when that name is empty, startSave does nothing.
     */
    private void saveCurrent()
    {
        if (isChangedSinceSave())
        {
            startSave(currentFileName, cacheMap);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // The "audio_cache" channel is created in onCreate on Android O and later, which has
            // to happen before this notification is first shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean isChangedSinceSave()
    {
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Merges the map loaded under another file name into the current file and then removes that
     * other file. Returns false for a null or empty name, the current name or a name with no
     * registered map.
     */
    private boolean mergeAndDelete(String file)
    {
        if (file != null && file.length() > 0 && !file.equals(currentFileName))
        {
            AudioCacheMap newMap = getMap(file);
            if (newMap != null)
            {
                // The loaded map takes over the current entries and becomes the current cache.
                newMap.mapListener = mapListener;
                newMap.statusListener = listener;
                if (newMap != cacheMap && cacheMap != null)
                {
                    newMap.takeOver(cacheMap);
                }
                cacheMap = newMap;
                // Registers the merged map under the current name, so later getMap calls and saves
                // by that name use it.
                putMap(currentFileName, cacheMap);

                // Delete the merged file.
                File f = getFileStreamPath(file);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the map was loaded from.
                String path = f.getAbsolutePath();
                if (f.exists())
                {
                    // Deletion runs in the background and its result is ignored; the merge already
                    // counts as done either way.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        public void onResult(boolean deleted)
                        {
                        }
                    });
                    task.execute(path);
                }

                // Flags the merged name so wasNotFound reports it, and the registry entry is
                // dropped just below.
                markNotFound(this, file);

                if (audioCaches != null)
                {
                    audioCaches.remove(file);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * broadcastManager must be set first, because every broadcast helper and receiver registration
     * uses it. Each receiver is registered only while its field is null, which keeps one
     * registration per receiver.
     */
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel is low importance, hidden on the lock screen and has no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY instance is replaced by a fresh map, so status changes
        // are never written into the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = listener;

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter(
                    "coom.choppa.lifeinsurance.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction(
                    "coom.choppa.lifeinsurance.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction(
                    "coom.choppa.lifeinsurance.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction(
                    "coom.choppa.lifeinsurance.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction(
                    "coom.choppa.lifeinsurance.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter(
                    "coom.choppa.lifeinsurance.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction(
                    "coom.choppa.lifeinsurance.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction(
                    "coom.choppa.lifeinsurance.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Initialized together with its receiver, so saver results can be matched from the
            // start.
            savingFile = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter(
                    "coom.choppa.lifeinsurance.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction(
                    "coom.choppa.lifeinsurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction(
                    "coom.choppa.lifeinsurance.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction(
                    "coom.choppa.lifeinsurance.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter(
                    "coom.choppa.lifeinsurance.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction(
                    "coom.choppa.lifeinsurance.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction(
                    "coom.choppa.lifeinsurance.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first so that late broadcasts no longer touch state. saveCurrent
     * may then still start a save. Its result is never received, and savingFile is left set to
     * that name.
     */
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // Listeners are detached so the map, which may stay in the static registry, holds no
        // callbacks into this destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * The intent and its action must not be null. START and SET_ITEM do nothing and only keep the
     * service running. START_NOT_STICKY means the system does not restart it after a kill.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("coom.choppa.lifeinsurance.AudioCache.action.START"))
        {

        }
        else if (action.equals("coom.choppa.lifeinsurance.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");
            // A missing name falls back to the current file. If both are empty, startSave ignores
            // the request.
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    filename = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, for example a last status change at 500 ms and a last save
            // at 800 ms, the save is skipped; without the extra it always runs.
            if (!intent.getBooleanExtra("coom.choppa.lifeinsurance.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
            {
                saveFile(filename);
            }
        }
        else if (action.equals("coom.choppa.lifeinsurance.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    filename = currentFileName;
                }
            }

            // As with saving, a name that is still empty makes loadFile do nothing.
            loadFile(filename);
        }
        else if (action.equals("coom.choppa.lifeinsurance.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("coom.choppa.lifeinsurance.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("coom.choppa.lifeinsurance.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("coom.choppa.lifeinsurance.extra.AUTOPLAY", false);
            PendingIntent pending = intent.getParcelableExtra("coom.choppa.lifeinsurance.extra.AUTOPLAY_INTENT");

            // A missing FROM_URI passes a null URL. enqueueAudioFile then counts and releases a
            // download without starting one and returns false.
            enqueueAudioFile(url, overwrite, autoplay, pending);
        }
        else if (action.equals("coom.choppa.lifeinsurance.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FROM_URI");

            deleteAudioFile(url);
        }

        return START_NOT_STICKY;
    }

    /**
     * Passes a finished download for a non-current cache file to AudioCacheUpdater, which replies
     * through AudioCacheUpdaterReceiver. Null or empty arguments make this a no-op.
     */
    private void sendSetDownloaded(String filename, String url, String path, Intent intent)
    {
        if (filename == null || filename.isEmpty() || url == null || url.isEmpty() || path == null || path.isEmpty())
        {
            return;
        }

        Intent copyIntent = new Intent(
                "coom.choppa.lifeinsurance.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);

        if (intent != null)
        {
            // Every extra from the downloader broadcast is copied, including the autoplay flag and
            // PendingIntent, before the three extras below are set.
            copyIntent.putExtras(intent.getExtras());
        }

        copyIntent.putExtra("coom.choppa.lifeinsurance.extra.AUDIO_CACHE_FILENAME", filename);
        copyIntent.putExtra("coom.choppa.lifeinsurance.extra.KEY", url);
        copyIntent.putExtra("coom.choppa.lifeinsurance.extra.PATH", path);

        // Started as a foreground service, so on Android O and later AudioCacheUpdater must
        // promote itself to the foreground soon after it starts.
        ContextCompat.startForegroundService(this, copyIntent);
    }

    /**
     * Cuts at the last '/' and falls back to the last backslash only when no '/' exists. For
     * example "/a/b/c.mp3" gives "c.mp3", a name without a separator is returned unchanged and
     * null gives "".
     */
    private static String baseName(String path)
    {
        if (path != null)
        {
            int index = path.lastIndexOf('/');
            if (index < 0)
            {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0)
            {
                path = path.substring(index + 1);
            }
            return path;
        }
        return "";
    }
}
