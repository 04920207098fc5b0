/*
 * Handles only SET_DOWNLOADED requests, on the worker thread. It prefers the map that
 * AudioCacheService registered for the filename, so entries in memory and on file agree. Without
 * one it loads the file, and a missing file starts an empty map. The entry gets its path, is
 * pinned and marked DOWNLOADED, and the map is saved unless the service was stopped.
 */
package coom.choppa.lifeinsurance;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not current: SET_DOWNLOADED marks KEY as downloaded
 * at PATH in AUDIO_CACHE_FILENAME, through the map registered for it or else the file itself, and
 * saves the file. The broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends CancellableIntentService {
    private static final String EXTRA = "coom.choppa.lifeinsurance.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"coom.choppa.lifeinsurance.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setDownloadPath may start deleting the file at the entry's previous path. The status
            // is set last, so a status listener already sees the new path and the pin.
            map.setDownloadPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result stays ERROR when loading or saving throws. Copying all of the request's
        // extras gives the receiver its KEY and PATH back.
        send(broadcast("coom.choppa.lifeinsurance.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
