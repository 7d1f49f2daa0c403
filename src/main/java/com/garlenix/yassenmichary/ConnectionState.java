/*
 * Answers with static checks whether the cache can download: network state comes from a
 * ConnectivityManager field, storage state from StorageUtils.
 */
package com.garlenix.yassenmichary;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and storage state for the cache. AudioCacheService sets the ConnectivityManager when
 * it is created; the state is read live on each call.
 */
public final class ConnectionState {
    /**
     * Package-private and null until it is set; while it is null, isOnline() reports offline
     * instead of throwing.
     */
    static ConnectivityManager connectivityManager;

    /** True while an active network is connected. */
    public static boolean isOnline() {
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True while the storage holding the cache folder is ready. */
    public static boolean isAvailable() {
        // False while StorageUtils has no cache directory, whatever the storage state is.
        return StorageUtils.cacheDirectory != null && StorageUtils.isExternalStorageAvailable();
    }

    /** A download needs both a network and the cache storage. */
    public static boolean canDownload() {
        return isOnline() && isAvailable();
    }
}
