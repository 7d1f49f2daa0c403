/*
 * Saves a registered AudioCacheMap to app-private storage on an IntentService worker thread,
 * running in the foreground with a sync notification while it works. The format is the one
 * AudioCacheMap.write produces and AudioCacheLoader reads back, and AudioCacheUpdater reuses both
 * buildNotification and writeFile.
 */
package com.garlenix.yassenmichary;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the private file of that name, in the foreground,
 * and broadcasts SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache file services, on AudioCacheService's "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        // The builder takes a channel id, as notifications on Android O and later need one;
        // setShowWhen(false) hides the timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    static void writeFile(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, and the stream is closed even if
        // write fails.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground runs before the first intent is handled, so the notification is up
        // during every save.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                writeFile(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // As in AudioCacheLoader, the result word ends the action, e.g.
        // com.garlenix.yassenmichary.AudioCacheSaver.broadcast.SAVED.
        Intent broadcast = new Intent("com.garlenix.yassenmichary.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garlenix.yassenmichary.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
