/*
 * Static helpers shared across the app. cacheDirectory is package-visible and null until set, and
 * the check only tests that external storage is mounted.
 */
package com.garlenix.yassenmichary;

import android.os.Environment;

import java.io.File;

/**
 * Storage checks. The cache folder is the app's external cache directory, which
 * AudioCacheService sets when it is created.
 */
public final class StorageUtils {
    static File cacheDirectory;

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
