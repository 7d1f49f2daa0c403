/*
 * Runs an Android service that holds the download map for one named cache file at a time and
 * coordinates separate services that download audio and load, save and update cache files.
 * Requests arrive as start commands or as direct calls on a bound instance, and work is handed out
 * with startService. Four inner receivers, registered for those services' broadcasts, turn results
 * into map updates and this service's own AudioCache broadcasts. currentFileName, loadingFileName
 * and savingFileName drop a repeated load or save of the name already in flight. pendingDownloads
 * and activeDownloads keep the foreground notification up until the last download ends, and a save
 * then runs if lastChangeTime is past lastSaveTime.
 */
package com.garlenix.yassenmichary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service lifecycle callbacks and LocalBroadcastManager deliveries both run on the main thread,
 * which is what lets the plain fields below be read and written without locks.
 */
public class AudioCacheService extends Service implements CacheStatusProvider {
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy, so a non-null field means the receiver is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns a delete result reported by a map into a DELETED broadcast, or into an ERROR broadcast
     * whose localized message names the path; it is attached to every map this service creates or
     * adopts.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Static, so it is shared by all instances for the life of the process and created lazily by
     * registerCache. Because a ConcurrentHashMap rejects null keys and values, registerCache
     * removes an entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * The field initializer already builds a map; onCreate replaces it only when it is null or the
     * EMPTY_CACHE sentinel, and onDestroy sets it to null, which is why nearly every accessor
     * checks it for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    /**
     * An empty name means no file has been chosen yet, and setCurrentFile then keeps the current
     * map and merges it into the first file chosen instead of discarding it.
     */
    private String currentFileName = "";
    /**
     * Both names start null and become empty in onCreate once the matching receiver is registered.
     * startSaving and startLoading refuse a request whose name equals the one stored here, and the
     * receivers act only on results whose name matches it.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * A non-empty name here is loaded once the current save ends with any outcome, and it is
     * cleared when a load for it starts.
     */
    private String queuedFileName = "";
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the URLs whose download was started or reported as DOWNLOADING. It is kept null rather
     * than empty, and every removal path sets it back to null once it drains.
     */
    private Set<String> pendingDownloads;
    /**
     * showForeground adds one per download it starts, and each finished, cancelled or failed
     * pending download subtracts one. At zero or below the count is clamped to 0, the map is saved
     * if changed and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * When invoked, it stamps lastChangeTime so hasUnsavedChanges turns true, then sends
     * STATUS_CHANGE locally with the state's enum name and the key, and finally forwards the
     * change to statusListener if one is set.
     */
    private CacheStatusProvider.StatusListener statusBroadcaster = new CacheStatusProvider.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garlenix.yassenmichary.extra.STATUS", newStatus.name());
            intent.putExtra("com.garlenix.yassenmichary.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, newStatus);
        }
    };

    private CacheStatusProvider.StatusListener statusListener;
    /**
     * Set only in onCreate; statusBroadcaster and every broadcast helper dereference it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcastManager is set first because the receiver registrations below and
        // statusBroadcaster depend on it.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // These assignments go to static fields of ConnectionState and StorageUtils, so they hold
        // for the whole process once any instance has been created.
        ConnectionState.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        StorageUtils.cacheDirectory = getExternalCacheDir();
        // Notification channels exist only from API 26. The channel id must match the one in
        // getNotificationBuilder. Low importance, no lights, no vibration and no badge keep the
        // progress notification quiet, and secret visibility keeps it off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replacing the shared EMPTY_CACHE sentinel keeps the listener assignment below from
        // writing into an instance that is reachable through a static field.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }
        currentCache.statusListener = statusBroadcaster;
        if (downloaderReceiver == null) {
            // An intent matches a filter only if every one of its categories is listed in the
            // filter, so each filter here adds DEFAULT, the category this service also puts on its
            // own broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.garlenix.yassenmichary.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garlenix.yassenmichary.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garlenix.yassenmichary.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garlenix.yassenmichary.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garlenix.yassenmichary.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garlenix.yassenmichary.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garlenix.yassenmichary.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garlenix.yassenmichary.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garlenix.yassenmichary.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garlenix.yassenmichary.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garlenix.yassenmichary.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garlenix.yassenmichary.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // These results concern downloads handed to AudioCacheUpdater with SET_DOWNLOADED by
        // FileDownloaderReceiver because they belonged to a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garlenix.yassenmichary.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garlenix.yassenmichary.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garlenix.yassenmichary.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so no late result can change the
        // map while it is being handed off.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs after savingFileName was cleared above, so an earlier unanswered save of the
        // same name does not suppress it. startSaving registers the map by name first, which keeps
        // it reachable through findCache after currentCache is set to null below.
        saveIfChanged();
        // Detaches this instance's listeners so that the registered map, which outlives the
        // instance in the static registry, no longer holds callbacks into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only bring the service up, with onCreate doing the setup; they have
        // no further handling here.
        if (action.equals("com.garlenix.yassenmichary.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.garlenix.yassenmichary.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaving receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.garlenix.yassenmichary.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves unconditionally;
            // requestSaveIfChanged is the caller that sets it to true.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                requestSaving(filename);
            }
        } else if (action.equals("com.garlenix.yassenmichary.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                filename = currentFileName;
            // startLoading ignores an empty name and a name that is already loading.
            startLoading(filename);
        } else if (action.equals("com.garlenix.yassenmichary.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.garlenix.yassenmichary.AudioCache.action.DOWNLOAD")) {
            String fileUri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", false);
            boolean overwrite = intent.getBooleanExtra("com.garlenix.yassenmichary.extra.OVERWRITE", false);
            // The optional PendingIntent travels with the download request; the receivers send it
            // when a DOWNLOADED or updater SAVED result has AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlenix.yassenmichary.extra.AUTOPLAY_INTENT");
            downloadWithIntent(fileUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garlenix.yassenmichary.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");
            deleteCachedFile(fileUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Stores a map under a file name, or removes the entry when cache is null; a null or empty
     * name is ignored. Because the registry is static, stored maps outlive any single service
     * instance.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    private void requestSaving(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Starts AudioCacheLoader for a file unless the name is empty or already loading, and records
     * it in loadingFileName so that repeats are dropped until the loader receiver clears the name.
     * Example: two LOAD_CACHE commands for "a" in a row start only one load.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlenix.yassenmichary.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. It skips the current
     * file and any name already marked not found. Unlike startLoading it leaves loadingFileName
     * alone, so each call starts its own load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlenix.yassenmichary.extra.FILENAME", filename);
            intent.putExtra("com.garlenix.yassenmichary.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * With no registered map, this registers the current map under the name when merging (a fresh
     * empty map otherwise) and loads the file in the background. The LOADED result calls back here
     * with merge set, and that call finds the registered map.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            // Without merge, or with no current map at all, the new file starts from an empty map.
            // With merge, the existing map is kept and registered under the new name, so entries
            // collected before any file was chosen carry over.
            if (!merge || currentCache == null)
                currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            currentCache.statusListener = statusBroadcaster;
            registerCache(filename, currentCache);
            startLoading(filename);
        }
        else {
            // An already registered map is adopted. Its listeners are rebound to this instance,
            // and with merge the current entries are merged into it before it becomes current.
            cache.deleteListener = fileDeleteListener;
            cache.statusListener = statusBroadcaster;
            if (merge && currentCache != null && cache != currentCache)
                cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        // This is set in both branches, so the later LOADED result for this name passes the
        // currentFileName check in the loader receiver.
        currentFileName = filename;
    }

    /**
     * Switching to the same name does nothing. Choosing the first name after none keeps and merges
     * the current map. Otherwise the current map is registered and saved under the old name, then
     * the new name is selected without merge. Example: from "a" to "b", the map is saved as "a",
     * and "b" is either adopted from the registry or started empty and loaded.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(filename, false);
        }
    }

    // remembers that a cache file could not be found, so it is not loaded for merging again
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag lives in the private "AudioCacheService" preferences under the key
            // "notfound_" followed by the file name; apply writes it in the background without
            // blocking.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A missing key reads as false, so every file counts as loadable until markNotFound has
     * flagged it.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_".concat(filename), false);
            }
        }
        return result;
    }

    /**
     * With a service instance the save runs directly. Without one the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand then falls back to the current file name.
     */
    static void requestSaveIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.garlenix.yassenmichary.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    /**
     * An empty name, or a registry not yet created, gives null instead of throwing.
     */
    public static AudioCacheMap findCache(String filename) {
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    // return true if the operation is in progress
    public final boolean download(String url, boolean autoplay) {
        return downloadWithIntent(url, false, autoplay, null);
    }

    /**
     * Returns true if the URL is already pending, is already on disk, or has just been queued.
     * Returns false if there is no map, the URL is empty, or the device is offline. Example: a
     * downloaded entry whose file has since been removed from disk falls past the cache check and
     * is fetched again.
     */
    public final boolean downloadWithIntent(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url))
            return true;
        if (currentCache != null && url != null && url.length() > 0) {
            // With overwrite false, a downloaded entry whose file still exists is only marked
            // READY and announced as ALREADY_IN_CACHE, and no network request is made.
            if (!overwrite && currentCache.isDownloaded(url)) {
                String targetPath = currentCache.getFilePath(url);
                File file = new File(targetPath);
                if (file.exists()) {
                    currentCache.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, targetPath);
                    return true;
                }
            }
            // When offline nothing is queued, the entry's status is left as it was, and the caller
            // gets false.
            if (ConnectionState.isOnline()) {
                currentCache.setStatus(url, CacheItem.CacheState.QUEUED);
                // Creates the cache directory before a temp path is created and registered for the
                // URL.
                new File(currentCache.getDirectory()).mkdirs();
                String tempPath = currentCache.createTempPath(url);
                currentCache.registerTempPath(url, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", url);
                intent.putExtra("com.garlenix.yassenmichary.extra.TO_PATH", currentCache.getFilePath(url));
                intent.putExtra("com.garlenix.yassenmichary.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", autoplay);
                // The request carries the name of the file that is current at this moment, so
                // FileDownloaderReceiver can tell whether a result still belongs to the current
                // file or must go to the updater.
                intent.putExtra("com.garlenix.yassenmichary.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.garlenix.yassenmichary.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.garlenix.yassenmichary.extra.OVERWRITE", overwrite);
                ArrayList<String> filter = new ArrayList<>();
                filter.add("text/html");
                intent.putStringArrayListExtra("com.garlenix.yassenmichary.extra.UNACCEPTABLE_MIME_TYPES", filter);
                // The service goes foreground before the downloader starts, and showForeground
                // counts this download in activeDownloads, which the result handlers later
                // decrement.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // The URL is marked pending after the start, so a second call for the same URL
                // returns at the isPending check without another download or foreground count.
                markPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry gets a CANCEL request. The status is not changed here; it
     * changes in FileDownloaderReceiver when a CANCELLED broadcast for the URL arrives.
     */
    public final void cancelDownload(String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.garlenix.yassenmichary.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", url);
                intent.putExtra("com.garlenix.yassenmichary.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garlenix.yassenmichary.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, which requires a map, a non-empty URL, being
     * online and a downloaded entry; the deletion itself may still fail later. If the file is
     * already gone, the entry is cleared at once and no broadcast is sent.
     */
    public final boolean deleteCachedFile(final String url) {
        if (currentCache != null && url != null && url.length() > 0 && ConnectionState.isOnline() && currentCache.isDownloaded(url)) {
            final String path = currentCache.getFilePath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the downloaded flag is cleared, the status goes back to READY and
                    // DELETED is broadcast. On failure an ERROR naming the path is sent and the
                    // entry stays marked as downloaded.
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentCache.setFlag(url, false);
                                currentCache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            }
                            else
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    currentCache.setFlag(url, false);
                    currentCache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused, so text and progress set by one update remain
        // until overwritten. Ongoing and only-alert-once keep it pinned without alerting again on
        // every progress update.
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        return notificationBuilder;
    }

    private void showForeground(Notification notification) {
        // Each call counts one more active download. Repeated startForeground calls with the same
        // id replace the single notification instead of adding another.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isPending(String url) {
        // A null set means nothing is pending.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    private void markPending(String url) {
        // ArraySet keeps this small set compact. Adding a URL that is already present changes
        // nothing, so a DOWNLOADING broadcast that marks the URL again has no effect.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    private void saveCurrent() {
        // Registers the map under its current name before saving, so the old file's map stays
        // findable by name after setCurrentFile moves on.
        registerCache(currentFileName, currentCache);
        requestSaving(currentFileName);
    }

    private void saveIfChanged() {
        // Saves only when something changed since the last SAVED result. It runs on destroy and
        // whenever the last active download ends.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Needs a non-empty name, a map, and no save of that same name in flight. A request for a
        // different name is still sent and replaces savingFileName, so only the newer save's
        // result is acted on. startForegroundService lets the start happen from the background on
        // API 26 and later.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.garlenix.yassenmichary.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * These announcements go through the local broadcast manager, so listeners must register with
     * the same LocalBroadcastManager to receive them.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlenix.yassenmichary.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlenix.yassenmichary.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Sends ERROR with an empty FILE and no message, so listeners cannot tell which entry
        // failed.
        Intent intent = new Intent();
        intent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlenix.yassenmichary.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        // The same ERROR action, this time with the key and a message; it is used for delete
        // failures and for downloader errors that include text.
        Intent intent = new Intent();
        intent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlenix.yassenmichary.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garlenix.yassenmichary.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // ALREADY_IN_CACHE, DELETED and DOWNLOADED all carry the source URL and the local path
        // under the same two extras.
        Intent intent = new Intent();
        intent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", fromUri);
        intent.putExtra("com.garlenix.yassenmichary.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", fromUri);
        intent.putExtra("com.garlenix.yassenmichary.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", fromUri);
        intent.putExtra("com.garlenix.yassenmichary.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED has two paths. A merge-and-delete result merges the current entries into the loaded
     * map and removes that file. A normal result adopts the map for the current file. The other
     * actions report and clear loadingFileName when the name matches, and mostly ignore merge
     * loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlenix.yassenmichary.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlenix.yassenmichary.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // merge the loaded cache with the current one and delete its file
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                        // Nothing happens unless a map is registered under the loaded name.
                        AudioCacheMap cache = findCache(filename);
                        if (cache != null) {
                            if (cache != null) {
                                cache.deleteListener = fileDeleteListener;
                                cache.statusListener = statusBroadcaster;
                                // The loaded map takes in the current entries, becomes current and
                                // is registered under the current file's name, so the other file's
                                // contents are now part of the current file.
                                if (cache != currentCache && currentCache != null)
                                    cache.mergeFrom(currentCache);
                                currentCache = cache;
                                registerCache(currentFileName, currentCache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, and the result of the delete task is not used.
                            File file = getFileStreamPath(filename);
                            final String filepath = file.getAbsolutePath();
                            if (file.exists()) {
                                new DeleteFileTask(new DeleteFileTask.Callback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                        // result is ignored
                                    }
                                }).execute(filepath);
                            }
                            // The name is marked not found and dropped from the registry whatever
                            // the delete result, so loadAndMerge will not load it again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                cacheRegistry.remove(filename);
                            // The merged entries count as a change, so the next saveIfChanged
                            // writes the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else {
                    // A result for a name that is no longer current is ignored.
                    if (filename.equals(currentFileName)) {
                        // With merge, selectCache adopts the map now registered under this name
                        // and merges the current entries into it when it is a different map.
                        selectCache(filename, true);
                        if (filename.equals(queuedFileName))
                            queuedFileName = "";
                        // Stamping the change time makes a freshly loaded file count as changed,
                        // so hasUnsavedChanges is true right after a load.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
                // Cancel, not-found and error results count only when they match the load in
                // flight; each then reports and clears loadingFileName so the name can be loaded
                // again.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.garlenix.yassenmichary.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlenix.yassenmichary.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is remembered so loadAndMerge skips it later,
                // and no error is reported.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlenix.yassenmichary.extra.MERGE_AND_DELETE", false);
                // A failed merge load is neither reported nor marked not found, so a later
                // loadAndMerge tries it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the save in flight. SAVED records lastSaveTime and is re-sent as
     * the service's own SAVED; cancel and error report instead. All three clear savingFileName and
     * then start any queued load, so a queued load waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlenix.yassenmichary.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Example: the last change was stamped at 1000 ms and SAVED arrives at 1500
                    // ms, so lastSaveTime becomes 1500 and hasUnsavedChanges stays false until a
                    // later change is stamped.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garlenix.yassenmichary.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * SAVED sends the autoplay intent if asked and broadcasts DOWNLOADED. For a key that is still
     * pending it also clears the pending entry and ends one active download; cancel and error do
     * only that release, with no status change or broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlenix.yassenmichary.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garlenix.yassenmichary.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garlenix.yassenmichary.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlenix.yassenmichary.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored and nothing is sent.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a pending key decrements activeDownloads, so a key already released by
                    // FileDownloaderReceiver is not counted twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped at zero so extra results cannot leave the counter negative; with
                        // no downloads left the map is saved if changed and the foreground
                        // notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garlenix.yassenmichary.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garlenix.yassenmichary.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A result applies to the current map when its cache file name is the current file or the map
     * already holds the URL; each handler checks this before touching currentCache. DOWNLOADED for
     * another file is also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.AUDIO_CACHE_FILENAME");
            // This is false when the user switched files after the request was sent, because the
            // request carried the name that was current at that moment.
            boolean forCurrentFile = filename != null && filename.equals(currentFileName);
            if ("com.garlenix.yassenmichary.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");
                // DOWNLOADING marks the URL pending again, which does nothing if it is already
                // pending, and relays a DOWNLOADING broadcast with the URL and path.
                if (url != null && url.length() > 0 && (forCurrentFile || currentCache.contains(url))) {
                    String path = intent.getStringExtra("com.garlenix.yassenmichary.extra.TO_PATH");
                    currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    markPending(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.garlenix.yassenmichary.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.garlenix.yassenmichary.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.garlenix.yassenmichary.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentFile || currentCache.contains(url)) {
                        String path = intent.getStringExtra("com.garlenix.yassenmichary.extra.TO_PATH");
                        // The flag is set before the status, so by the time the DOWNLOADED status
                        // is reported the entry already counts as downloaded.
                        currentCache.setFlag(url, true);
                        currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlenix.yassenmichary.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // pending is computed before the set is cleared. For the current file it
                        // is true even if the URL was never marked, so every current-file result
                        // ends one active download.
                        boolean pending = forCurrentFile || isPending(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!forCurrentFile) {
                        String path = intent.getStringExtra("com.garlenix.yassenmichary.extra.TO_PATH");
                        // File name, URL and path must all be non-empty for the hand-over;
                        // otherwise the result for the other file is dropped.
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.garlenix.yassenmichary.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.garlenix.yassenmichary.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.garlenix.yassenmichary.extra.KEY", url);
                            updateIntent.putExtra("com.garlenix.yassenmichary.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.garlenix.yassenmichary.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || currentCache.contains(url))) {
                    // With no byte counts both values default to 0, and setProgress(0, 0, false)
                    // shows no bar.
                    long progress = intent.getLongExtra("com.garlenix.yassenmichary.extra.PROGRESS_BYTES", 0);
                    long progressMax = intent.getLongExtra("com.garlenix.yassenmichary.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.garlenix.yassenmichary.extra.TO_PATH");
                    // The title is the text after the last forward slash or, if there is none,
                    // after the last backslash. Example: "/cache/audio/track.mp3" becomes
                    // "track.mp3", and a path with neither separator is shown whole.
                    String title = "";
                    if (filepath != null) {
                        title = filepath;
                        int slash = title.lastIndexOf('/');
                        if (slash < 0)
                            slash = title.lastIndexOf('\\');
                        if (slash >= 0)
                            title = title.substring(slash + 1);
                    }
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(title)
                                    .setProgress((int)progressMax, (int)progress, false)
                                    .build();
                    // Using the same id as startForeground updates the foreground notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.garlenix.yassenmichary.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || currentCache.contains(url))) {
                    // Cancel and error set the entry's state first, then release one active
                    // download the same way DOWNLOADED does.
                    currentCache.setStatus(url, CacheItem.CacheState.CANCELLED);
                    boolean pending = forCurrentFile || isPending(url);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garlenix.yassenmichary.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || currentCache.contains(url))) {
                    currentCache.setStatus(url, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.garlenix.yassenmichary.extra.ERROR_MESSAGE");
                    // Downloader text is passed on with the URL; without it a bare ERROR with an
                    // empty FILE is sent.
                    if (message != null && message.length() > 0)
                        broadcastErrorMessage(url, message);
                    else
                        broadcastError();
                    boolean pending = forCurrentFile || isPending(url);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both times start at 0, so a freshly created instance reports no changes until a status,
     * flag or progress change or a load stamps lastChangeTime. lastSaveTime moves only on a SAVED result; a
     * cancelled or failed save leaves this true so the next saveIfChanged() tries again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    static int defaultCacheSize() {
        // The same value is passed to every map this service creates.
        return 1024;
    }

    public final CacheItem getCacheItem(String key) {
        // The accessors below all read currentCache and fall back to neutral values, such as an
        // empty item, false, NONE, -1 or an empty string, while there is no map, for example after
        // onDestroy.
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    public final boolean isDownloaded(String key) {
        return currentCache != null ? currentCache.isDownloaded(key) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        return currentCache != null ? currentCache.getStatus(key) : CacheItem.CacheState.NONE;
    }

    public final String getFilePath(String url) {
        return currentCache != null ? currentCache.getFilePath(url) : "";
    }

    public final String getTempPath(String url) {
        return currentCache != null ? currentCache.getTempPath(url) : "";
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public final int getProgress(String key) {
        return currentCache != null ? currentCache.getProgress(key) : -1;
    }

    /** A flag or progress change alone tells no status change, but still waits to be saved. */
    public final void setFlag(String url, boolean flag) {
        if (currentCache != null && currentCache.setFlag(url, flag))
            lastChangeTime = System.currentTimeMillis();
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        // Unlike the flag and progress setters, this does not stamp lastChangeTime itself; a
        // status change reaches it through the map's statusListener, statusBroadcaster.
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    public final void setProgress(String key, int progress) {
        // The change time moves only when the map's setProgress returns true, so a call that the
        // map rejects does not trigger a save.
        if (currentCache != null && currentCache.setProgress(key, progress))
            lastChangeTime = System.currentTimeMillis();
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        // As with setProgress, only a true result from the map stamps the change time.
        if (currentCache != null && currentCache.setProgressAndStatus(key, progress, status))
            lastChangeTime = System.currentTimeMillis();
    }

}
