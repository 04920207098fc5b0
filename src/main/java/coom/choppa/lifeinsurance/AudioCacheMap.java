/*
 * Holds cache entries in a ConcurrentHashMap keyed by url, so service worker threads and the main
 * thread can share one map. Reads such as isTracked, inCache, get and getPath never add entries.
 * Setters go through track, which creates an entry with default values on first use. Status
 * changes go to statusListener, and the results of deleting replaced files go to mapListener; each
 * listener is read once into a local before use. save and load share one binary layout: MAGIC, the
 * count, then each entry's url, path, status name, pinned flag and progress.
 */
package coom.choppa.lifeinsurance;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by url, and the file format that AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater store them in.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * EMPTY is a shared map with no map listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * save writes this first and load checks it first, so a file in another format fails before
     * any entry is read.
     */
    private static final int MAGIC = 0x41434d31;

    volatile MapListener mapListener;
    volatile CacheListener.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    boolean isTracked(String url) {
        return find(url) != null;
    }

    /**
     * An item is kept in the cache while it is pinned.
     */
    boolean inCache(String url) {
        CacheItem item = find(url);
        return item != null && item.pinned;
    }

    CacheItem get(String url) {
        CacheItem item = find(url);
        // An untracked url yields a fresh CacheItem.empty() rather than null. Changing that item
        // does not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    String getPath(String url) {
        CacheItem item = find(url);
        // An untracked url gives "" rather than null.
        return item != null ? item.path : "";
    }

    void setStatus(String url, CacheItem.Status status) {
        CacheItem item = track(url);
        // Setting the same status again fires no event.
        if (item.status != status) {
            item.status = status;
            CacheListener.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    void setPinned(String url, boolean pinned) {
        track(url).pinned = pinned;
    }

    void setProgress(String url, int progress) {
        track(url).progress = progress;
    }

    /**
     * The folder lies on external storage; CacheAvailability tells whether that storage is
     * mounted.
     */
    String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/coom.choppa.lifeinsurance/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder, named after the url's last segment, that neither a file nor
     * another entry uses.
     */
    String newDownloadFilename(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        File file = new File(getCacheDir(), name);
        for (int n = 1; file.exists() || isPathUsed(file.getAbsolutePath()); n++) {
            file = new File(getCacheDir(), n + "-" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * Points the url at a new path. A file still at the path it replaces is deleted, and the
     * result goes to the map listener.
     */
    void setDownloadPath(final String url, String path) {
        CacheItem item = track(url);
        final String oldPath = item.path;
        item.path = path;
        // A new entry's path is "", so nothing is deleted for it. The map points at the new path
        // at once, while deletion runs in a FileDeleteTask and reports on the main thread.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                public void onResult(boolean deleted) {
                    // The listener is read when the result arrives, not when the deletion started.
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onDeleteResult(url, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Takes the other map's entries in, over this map's entries for the same urls.
     */
    void takeOver(AudioCacheMap other) {
        // The other map's CacheItem objects are shared, not copied. Entries here with no
        // counterpart in the other map are kept.
        items.putAll(other.items);
    }

    /**
     * Writes the entries to an app-private file, replacing what it held.
     */
    void save(Context context, String filename) throws IOException {
        // The snapshot fixes the entries first, so the count written matches the entries that
        // follow even if other threads change the map meanwhile.
        List<CacheItem> snapshot = new ArrayList<>(items.values());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(snapshot.size());
            for (CacheItem item : snapshot) {
                out.writeUTF(item.url);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that save wrote. A missing file throws FileNotFoundException and a file in
     * another format an IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException(filename + " is not an audio cache file");
            }
            AudioCacheMap map = new AudioCacheMap(null);
            // The count comes from the file; zero or a negative count reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown status name becomes an IOException, so callers handle a single
                    // failure type.
                    throw new IOException(e);
                }
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                // A later entry with the same url replaces an earlier one.
                map.items.put(item.url, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    private CacheItem find(String url) {
        return url != null ? items.get(url) : null;
    }

    private CacheItem track(String url) {
        // computeIfAbsent creates the entry atomically, so two threads tracking one url get the
        // same item.
        return items.computeIfAbsent(url, CacheItem::new);
    }

    private boolean isPathUsed(String path) {
        // A linear scan over all entries, run once for each candidate name.
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }
}
