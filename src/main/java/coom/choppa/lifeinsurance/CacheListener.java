/*
 * StatusListener is told each time an AudioCacheMap status changes to a different value.
 */
package coom.choppa.lifeinsurance;

/**
 * Listeners of an AudioCacheMap.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
