/*
 * Runs playlist loading, expanding and saving as background requests that IntentService handles
 * one at a time on a worker thread, dispatching on the intent action in onHandleIntent. Loading
 * reads a file through Playlist.PlaylistLoader and checks its age; expanding builds a new playlist
 * from four string-array resources through Playlist.PlaylistExpander; saving writes the loaded
 * playlist to a file. Every state change goes through setStatus, which writes the status to a
 * field and to shared preferences, so the static readStatus helpers can see it from other
 * components. Outcomes go out as local broadcasts, and the current playlist sits in a static field
 * that callers read and replace. A cancel intent is acted on in onStartCommand on the calling
 * thread, so it reaches work already running instead of waiting behind it in the queue.
 */
package com.garlenix.yassenmichary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35200_PlaylistManager extends IntentService {
    // Broadcasts: playlist loaded, not loaded, saved, expanded
    public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    //  Actions: load, save, expand, cancel loading/expanding
    public static final String ACTION_PREFIX = getActionPrefix() + "action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * getActionPrefix ends with a dot, and substring drops that last character, so the preferences
     * file is named after the prefix without it.
     */
    public static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    public static final String PREFS_STATUS = "STATUS";
    //  Loaded Playlist
    private static Playlist loadedPlaylist = null;
    public static final String EXTRA_PREFIX = "com.garlenix.yassenmichary.PlaylistManager.extra.";
    /**
     * Built from the same prefix as BROADCAST_PREFIX, so this equals BROADCAST_PREFIX + "ERROR".
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    //  Intent Extras: filename for loading from storage or saving to storage, status, playlist ID,
    //  item details resource IDs for expanding loaded playlist, save flag, maximum age
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    //  Broadcast manager, status, loader, expander, cancel flag
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the value last passed to setStatus. These fields are volatile because onStartCommand
     * and onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;


    //  Constructors
    public Podcast35200_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Podcast35200_PlaylistManager");

    }

    //  Public methods & helpers
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast35200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return intent;
    }

    /**
     * Reads the status from preferences rather than from a running instance, and returns UNKNOWN
     * when nothing has been stored. putStatus stores only enum names, so valueOf gets a constant
     * name unless the file was written some other way, in which case it throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String val = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(val);
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus value) {
        // commit writes synchronously on the calling worker thread, so the status is stored before
        // the broadcast that usually follows it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a constant, so the static field initializers above can call it in any order. The
     * trailing dot is what the ACTION_ and BROADCAST_ prefixes build on and what PREFS_NAME
     * strips.
     */
    public static String getActionPrefix() {
        return "com.garlenix.yassenmichary.Podcast35200.PlaylistManager" + ".";
    }

    /**
     * Static, so the playlist outlives the service instance and is shared by every caller in the
     * process. Load and expand replace it, and save reads it.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast35200_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks go through preferences, so they work from any component that has no reference
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Sets all three cancellation signals so that loadPlaylist, the expander and the
            // checks in onHandleIntent each notice the cancel. stopSelf then ends the service. The
            // intent still goes to super, which queues it, and onHandleIntent does nothing for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save already in progress is not
        // cut off. Otherwise a loader that is still loading or saving is marked cancelled, and a
        // started or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isLoading() || loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent always passes 0,
                // meaning no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns, and a set flag on any
                // of the three sources reports CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist covers stale, missing and unreadable files. EXTRA_STATUS
                    // carries whatever loadPlaylist left in the field, for example STALE or
                    // NOT_FOUND.
                    if (playlist != null) {
                        // Set loaded playlist & broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so receivers that
                        // call getLoadedPlaylist see the new one.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String id = null;
                // Expanding works only on an already loaded playlist. Otherwise the request ends
                // at the ERROR_EXPANDING branch below, with no id in the broadcast.
                if (loadedPlaylist != null) {
                    // Expand loadedPlaylist using arrays defined by resource IDs from intent
                    id = loadedPlaylist.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving even when the flag is set. A null
                    // filename passes through, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before the expander is built, so a cancel that
                    // comes first skips the resource reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id and title.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expanded playlist keeps the source's description, image url,
                                // author and date.
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.author = loadedPlaylist.author;
                                expander.date = loadedPlaylist.date;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand during expand() calls expander.cancel(), which
                    // is caught here before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Pass the expanded playlist to AudioService
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                // Set loaded playlist & broadcast
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later
                                // ACTION_SAVE writes the expanded version.
                                setLoadedPlaylist(playlist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs in the same request, after the EXPANDED broadcast, and
                            // its SAVED or ERROR_SAVING status overwrites EXPANDED.
                            if (saveAfterExpanding) {
                                // Save the expanded playlist
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds. If nothing is loaded, savePlaylist gets
                // null and reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file opens and is fresh. It sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING along the way. If the loader reports cancelled or failed without throwing, the
     * status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The new loader is stored in the field so that onStartCommand and onDestroy can cancel it
        // while open or read runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request. For example, under a one-day limit of 86,400,000 ms, a file stamped two
                // days earlier has an age of 172,800,000 and counts as stale, so null is returned.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A limit of 0 or less means no limit. A negative age, meaning a timestamp in
                    // the future, counts as stale. For example, a file 10 minutes old under a
                    // one-day limit is fresh.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // The file is read only after the freshness check passes, and AudioService
                        // is told only about a fresh playlist.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, because a normal run returns inside the try.
            setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checks the playlist and filename first so that a missing argument never reaches the
        // loader, and reports ERROR_SAVING with the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, which is the loader that
            // onDestroy inspects and leaves running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field before preferences because broadcastError reads the field. Every caller
     * sets the status before it broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_STATUS comes from the status field, so the caller must call setStatus first. Filename
     * and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
