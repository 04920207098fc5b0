/*
 * The base of the loader, saver, updater and downloader. onDestroy sets cancelled on the main
 * thread while onHandleIntent may still run on the worker thread, which polls the volatile flag.
 * Broadcasts are local, so they stay inside the app.
 */
package coom.choppa.lifeinsurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService that stopping cancels: onDestroy sets cancelled, which the work checks. It
 * reports through local broadcasts in the default category.
 */
abstract class CancellableIntentService extends IntentService {
    volatile boolean cancelled;

    CancellableIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The category matches receivers that register their filters with CATEGORY_DEFAULT.
     */
    static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
