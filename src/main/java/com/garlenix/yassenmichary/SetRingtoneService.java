/*
 * Runs each request on the IntentService worker thread, reading the item, its asset folder and the
 * ringtone type from extras named with PREFIX. The track is streamed into the public folder for
 * that type. Any media store row already holding that path is deleted, and a fresh row flagged for
 * the type is inserted; its uri becomes the system default. Either way a local broadcast ending in
 * RINGTONE_SET or ERROR is sent, and a toast with the outcome is posted to the main thread.
 */
package com.garlenix.yassenmichary;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder of that kind, registers it in the media store and sets it as the system default.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.garlenix.yassenmichary.SetRingtoneService.";

    /**
     * Bound to the main looper because onHandleIntent runs on a worker thread, while the toast is
     * shown from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final boolean ringtone = type == RingtoneManager.TYPE_RINGTONE;
        final boolean notification = type == RingtoneManager.TYPE_NOTIFICATION;
        // Any type other than ringtone or notification is labelled and stored as an alarm.
        final String label = getString(ringtone ? R.string.ringtone : notification ? R.string.notification_sound : R.string.alarm_sound);
        Intent result;
        String message;
        try {
            final File directory = Environment.getExternalStoragePublicDirectory(ringtone ? Environment.DIRECTORY_RINGTONES
                    : notification ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            // Its result is ignored; if the folder still does not exist, opening the output file
            // throws and the error branch runs.
            directory.mkdirs();
            // The copy keeps the source's file name, so setting the same track again overwrites
            // the earlier copy.
            final File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            // Both streams are closed before the file is registered, so the media store sees the
            // finished copy.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            final String path = file.getAbsolutePath();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notification);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before is registered again with the new flags.
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // The uri of the newly inserted row becomes the default for type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, getContentResolver().insert(table, values));
            result = new Intent(PREFIX + "RINGTONE_SET");
            message = getString(R.string.sound_set, item.title, label);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            message = getString(R.string.sound_not_set, label);
        }
        // With this category, only receivers whose filters list CATEGORY_DEFAULT match the
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String text = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A bundled asset (under the playlist's audio folder), a web address or a file on the device. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        return item.hasWebUri() ? new URL(item.uri).openStream() : new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
