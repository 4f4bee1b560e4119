/*
 * Static checks of the external storage volume, plus two fixed cache policy switches. Reading
 * needs the volume mounted in either mode, while writing needs it mounted read-write.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.os.Environment;

/** The state of the external storage that holds the download cache, and the cache's rules. */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts here, because reading already cached files needs no write
        // access.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageWritable() {
        // A read-only mount returns false here, unlike isExternalStorageAvailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files are kept only while they exist: a missing file clears its entry. */
    public static boolean isAutoDeleteEnabled() {
        return true;
    }

    /** Queued tracks are not downloaded without a request. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
