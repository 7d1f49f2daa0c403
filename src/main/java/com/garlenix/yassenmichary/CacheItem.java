/*
 * Holds what the cache records about one URL: whether the file is present, its cache file name, a
 * temp path, a play position and a status. Each status value carries a string resource for
 * display.
 */
package com.garlenix.yassenmichary;

import android.content.Context;

/**
 * The record that AudioCacheMap keeps for one URL.
 */
public class CacheItem {
    /**
     * Each state keeps the resource id of its label, and getDisplayName resolves that id through
     * the given context, so the text comes from that context's resources.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        public String getDisplayName(Context context) {
            return context.getString(label);
        }
    }

    /** True once the file has been downloaded into the cache folder. */
    public boolean available;
    /** Name of the file in the cache folder. */
    public String fileName = "";
    public CacheState status = CacheState.NONE;
    String tempPath = "";
    /** Play position in ms, -1 for none. */
    int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
