/*
 * Only MEDIA_MOUNTED counts as available; read-only storage does not.
 */
package coom.choppa.lifeinsurance;

import android.os.Environment;

/**
 * The cache folder lies on external storage, so the cache is there only while it is mounted.
 */
final class CacheAvailability {
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
