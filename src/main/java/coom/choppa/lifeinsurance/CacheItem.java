/*
 * A cache entry whose fields are volatile, so changes made on service threads are seen by other
 * threads. A new entry has an empty path, READY status, no pin and progress 0; only the url is
 * fixed.
 */
package coom.choppa.lifeinsurance;

/**
 * One url's entry in an AudioCacheMap. A pinned item is kept in the cache at its path.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public volatile String path = "";
    public volatile Status status = Status.READY;
    public volatile boolean pinned;
    public volatile int progress;

    CacheItem(String url) {
        this.url = url;
    }

    /**
     * What a url that the map does not track reads as.
     */
    public static CacheItem empty() {
        // Each call returns a new object.
        return new CacheItem("");
    }
}
