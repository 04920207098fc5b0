/*
 * Runs on the IntentService worker thread, one request at a time. It reads the map with
 * AudioCacheMap.load and, unless the service was stopped during the read, registers it with
 * AudioCacheService.putMap under the same filename; a cancelled map is dropped. The broadcast
 * always carries FILENAME and echoes MERGE_AND_DELETE, which is false when the request lacks it.
 */
package coom.choppa.lifeinsurance;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new map, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or, when stopped during the read, CANCELLED.
 */
public class AudioCacheLoader extends CancellableIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("coom.choppa.lifeinsurance.extra.FILENAME");
        String result;
        // FileNotFoundException is caught before its superclass IOException, so a missing file is
        // told apart from an unreadable one.
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(broadcast("coom.choppa.lifeinsurance.AudioCacheLoader.broadcast." + result)
                .putExtra("coom.choppa.lifeinsurance.extra.FILENAME", filename)
                .putExtra("coom.choppa.lifeinsurance.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("coom.choppa.lifeinsurance.extra.MERGE_AND_DELETE", false)));
    }
}
