/*
 * Marks one key as downloaded in a named cache file on an IntentService worker thread, using
 * AudioCacheLoader's readFile and AudioCacheSaver's writeFile and notification. Its broadcast
 * carries every extra of the starting intent, so the receiver can carry on with what asked for the
 * update.
 */
package com.garlenix.yassenmichary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current one: it takes the registered map (or reads the file, or starts a new
 * map), marks the key and saves the file. It broadcasts SAVED or ERROR with the start extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...) echoed.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garlenix.yassenmichary.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            // A registered map is changed in place, so its listeners see the status change; a map
            // read from disk or created here has no listeners.
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a new map with the default capacity is
                    // started and then saved under that name.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, cache);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garlenix.yassenmichary.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all extras of the start intent, so KEY, PATH and the autoplay extras
        // come back unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
