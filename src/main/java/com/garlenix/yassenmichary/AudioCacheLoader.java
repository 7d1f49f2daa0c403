/*
 * Runs on the IntentService worker thread, one intent at a time: it turns a saved cache file back
 * into an AudioCacheMap and reports the outcome in-process through LocalBroadcastManager. readFile
 * is also used by AudioCacheUpdater when no map is registered.
 */
package com.garlenix.yassenmichary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The map gets the default capacity and no delete listener, so if the file holds more
            // records than that, evicted downloaded records have their files deleted without
            // anyone being told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.read(in);
            return cache;
        } finally {
            // Closed even when read fails; the exception still reaches the caller.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
        String result;
        try {
            // registerCache runs only after the whole file is read, so a failed read registers
            // nothing.
            AudioCacheService.registerCache(filename, readFile(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result word ends the action, e.g. a missing file yields
        // com.garlenix.yassenmichary.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.garlenix.yassenmichary.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garlenix.yassenmichary.extra.FILENAME", filename);
        broadcast.putExtra("com.garlenix.yassenmichary.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garlenix.yassenmichary.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
