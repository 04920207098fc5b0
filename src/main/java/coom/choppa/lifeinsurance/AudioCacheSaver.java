/*
 * Saves on the IntentService worker thread after onCreate has put the service in the foreground
 * with a notification. It takes the map that AudioCacheService registered under the filename and
 * saves it. The result starts as ERROR, which also covers a missing map and a failed save. Because
 * cancelled is checked before saving, a service stopped first writes nothing.
 */
package coom.choppa.lifeinsurance;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app-private file and
 * broadcasts SAVED, ERROR or, when stopped first, CANCELLED.
 */
public class AudioCacheSaver extends CancellableIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground.
     */
    static void startInForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services post the same notification id on the
        // "audio_cache" channel.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(broadcast("coom.choppa.lifeinsurance.AudioCacheSaver.broadcast." + result)
                .putExtra("coom.choppa.lifeinsurance.extra.FILENAME", filename));
    }
}
