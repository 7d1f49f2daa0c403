/*
 * Adds to AudioCacheProvider a callback type that receives a key and its new cache state.
 */
package com.garlenix.yassenmichary;

/**
 * A cache whose status changes can be followed.
 */
public interface CacheStatusProvider extends AudioCacheProvider {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }
}
