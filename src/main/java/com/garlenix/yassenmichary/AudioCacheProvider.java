/*
 * Lets playlist rows read a URL's cache status and saved position without holding the whole
 * AudioCacheMap.
 */
package com.garlenix.yassenmichary;

/**
 * Read-only cache lookups, as the playlist rows need them.
 */
public interface AudioCacheProvider {
    CacheItem.CacheState getStatus(String key);

    /** The saved play position in ms, or -1 for none. */
    int getProgress(String key);
}
