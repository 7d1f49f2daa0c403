/*
 * Each start command runs its download as a Download runnable on its own thread and tracks it in a
 * map keyed by URL, so that a CANCEL start command can flag the matching one. A Download sends
 * DOWNLOADING when it fetches, PROGRESS while it copies, and then one of DOWNLOADED, ERROR or
 * CANCELLED, all as local broadcasts. It removes itself from the map before its last broadcast and
 * stops the service once the map is empty.
 */
package com.garlenix.yassenmichary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, each on its own thread, through a temp file that is renamed once
 * complete. Every broadcast carries the start intent's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT ...). The CANCEL action stops a running download
 * and removes its temp file.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every extra key: FROM_URI, TO_PATH, OVERWRITE, ACCEPT_HEADER and
     * UNACCEPTABLE_MIME_TYPES are read here, and ERROR_MESSAGE, PROGRESS_BYTES and TOTAL_BYTES are
     * added.
     */
    private static final String EXTRA = "com.garlenix.yassenmichary.extra.";
    /**
     * Prefix of the broadcast actions DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED.
     */
    private static final String BROADCAST = "com.garlenix.yassenmichary.FileDownloader.broadcast.";
    /**
     * A concurrent map, because worker threads remove their entries while onStartCommand adds and
     * looks up entries on the main thread.
     */
    private final ConcurrentHashMap<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * stopSelf(startId) stops the service only if startId is the newest start it has received, so
     * a start command delivered later keeps the service running.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.garlenix.yassenmichary.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(url);
            if (download != null) {
                // Only the flag is set here; the Download's thread sees it at its next check,
                // deletes the temp file and sends CANCELLED itself.
                download.cancelled = true;
            } else {
                // nothing runs for this URL, so it counts as cancelled at once
                broadcast(BROADCAST + "CANCELLED", intent);
                stopIfIdle();
            }
        } else {
            // A later start for the same URL replaces the map entry, so CANCEL then flags only the
            // newest Download.
            Download download = new Download(intent);
            downloads.put(url, download);
            new Thread(download).start();
        }
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty())
            stopSelf(lastStartId);
    }

    /**
     * The intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
     * too, or LocalBroadcastManager will not match it.
     */
    private void broadcast(String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class Download implements Runnable {
        final Intent intent;
        volatile boolean cancelled;

        Download(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            File target = new File(toPath);
            // Bytes go to a .tmp sibling file, and only a finished copy is renamed to the target,
            // so the target never receives a partial download.
            File temp = new File(toPath + ".tmp");
            String error = null;
            HttpURLConnection connection = null;
            try {
                // Without OVERWRITE an existing file is kept and reported as downloaded.
                if (!cancelled && (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists())) {
                    // DOWNLOADING is sent only when a fetch really starts; a skipped download goes
                    // straight to DOWNLOADED.
                    broadcast(BROADCAST + "DOWNLOADING", intent);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                    int code = connection.getResponseCode();
                    String type = connection.getContentType();
                    // Any code other than 200 becomes an error text such as "HTTP 404 Not Found".
                    if (code != HttpURLConnection.HTTP_OK)
                        error = "HTTP " + code + " " + connection.getResponseMessage();
                    else if (isUnacceptable(type))
                        error = getString(R.string.error_unacceptable_mime_type, type);
                    else
                        fetch(connection, temp, target);
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // remove(url, this) drops the entry only if it still maps to this Download, so a newer
            // download for the same URL keeps its entry.
            downloads.remove(url, this);
            if (cancelled || error != null)
                temp.delete();
            // A cancel takes precedence over an error: a flagged download reports CANCELLED even
            // if its connection also failed.
            if (cancelled)
                broadcast(BROADCAST + "CANCELLED", intent);
            else if (error != null)
                broadcast(BROADCAST + "ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
            else
                broadcast(BROADCAST + "DOWNLOADED", intent);
            stopIfIdle();
        }

        /**
         * Each refused entry is matched as a prefix of the lower-cased Content-Type, so a refused
         * "text/html" also matches "text/html; charset=utf-8"; a missing type or a missing list
         * refuses nothing.
         */
        private boolean isUnacceptable(String type) {
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String refusedType : refused) {
                    if (type.toLowerCase(Locale.ROOT).startsWith(refusedType))
                        return true;
                }
            }
            return false;
        }

        /** Copies the body to temp, sending PROGRESS at most twice a second and once at the end. */
        private void fetch(HttpURLConnection connection, File temp, File target) throws IOException {
            // An unknown length (-1) becomes 0, so receivers then see TOTAL_BYTES as 0.
            long total = Math.max(0, connection.getContentLength());
            long received = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                // The cancel flag is checked before each read, so a cancel takes effect after at
                // most one more 16 KB buffer, or once a blocked read returns.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    received += count;
                    // lastReport starts at 0, so the first chunk always sends PROGRESS.
                    if (SystemClock.uptimeMillis() - lastReport >= 500) {
                        lastReport = SystemClock.uptimeMillis();
                        broadcastProgress(received, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel during the copy skips the final PROGRESS and the rename, and leaves the
            // partial temp file for run() to delete.
            if (!cancelled) {
                broadcastProgress(received, total);
                if (!temp.renameTo(target))
                    throw new IOException("Cannot rename " + temp + " to " + target);
            }
        }

        private void broadcastProgress(long received, long total) {
            broadcast(BROADCAST + "PROGRESS", new Intent(intent)
                    .putExtra(EXTRA + "PROGRESS_BYTES", received)
                    .putExtra(EXTRA + "TOTAL_BYTES", total));
        }
    }
}
