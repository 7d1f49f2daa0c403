/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and dispatches them by action in onHandleIntent. Each step records a PlaylistStatus
 * through setStatus, both in a volatile field and in private shared preferences, so other code can
 * query progress through readStatus and the is… helpers without binding to the service. Outcomes
 * go out as local broadcasts carrying the file name, playlist id or status name. A loaded or
 * expanded playlist is kept in the static currentPlaylist and handed to AudioService. A cancel
 * request is caught in onStartCommand on the main thread and flags the field, loader and expander
 * that the worker checks.
 */
package com.garlenix.yassenmichary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages playlists.
 */
public class Audio143688_PlaylistManager extends IntentService {

    /**
     * Request actions are built on ACTION and broadcast actions on ACTION_PREFIX plus
     * "broadcast."; both strings begin with ACTION_PREFIX.
     */
    private static final String ACTION = "com.garlenix.yassenmichary.Audio143688.PlaylistManager.action";
    private static final String ACTION_PREFIX = "com.garlenix.yassenmichary.Audio143688.PlaylistManager.";

    /**
     * LOAD, EXPAND and SAVE each have a branch in onHandleIntent; CANCEL is acted on in
     * onStartCommand, and when it later reaches onHandleIntent no branch matches it.
     */
    private static final String ACTION_LOAD = ACTION + ".LOAD"; // Load a playlist from the local storage.
    private static final String ACTION_EXPAND = ACTION + ".EXPAND"; // Expand a playlist from resources.
    private static final String ACTION_CANCEL = ACTION + ".CANCEL"; // Cancel loading or expanding.
    private static final String ACTION_SAVE = ACTION + ".SAVE"; // Save a playlist to the local storage.

    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * must register with that manager, not with the Context.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; // Broadcast after playlist was loaded.
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS, so receivers can tell an ERROR_ from a CANCELLED_
     * outcome and which operation it came from.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private final static String EXTRA_PREFIX = "com.garlenix.yassenmichary.PlaylistManager.extra.";

    /**
     * The name of a file into which a playlist is to be saved or from which it is to be loaded.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** Resource ID for a string array of file names. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /** Resource ID for a string array of track titles. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /** Resource ID for a string array of track descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /** Resource ID for a string array of types of audio files from files in a playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** True if a playlist should be saved after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Maximum file age for LOAD; a value of zero or less turns off the age check, and if the extra
     * is absent onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Extras placed on outgoing broadcasts, package-private for receivers in this package.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Private preferences file holding the last status under key STATUS, shared by the running
     * service and the static readers.
     */
    private static final String SHARED_PREFS_FILE_NAME = "com.garlenix.yassenmichary.Audio143688.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * always set through setStatus so it matches the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true by a cancel intent and never reset here, so once set it affects every later
     * intent handled by this service instance.
     */
    private volatile boolean cancelled;

	/**
	 * The currently used playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loads and saves a playlist file.
	 */
	private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands a playlist from arrays.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name is used by IntentService for its worker thread.
     */
    public Audio143688_PlaylistManager() {
        super("Audio143688_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist from a file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 makes loadPlaylist skip the staleness check, which it applies only when
        // the age limit is positive.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio143688_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing was stored; otherwise maps the stored name back to the enum,
     * which round-trips because saveStatus writes only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper iContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = iContext.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                String name = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
	 * @return The currently used playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives a service instance between intents; EXPAND reads it as input and
		// SAVE as the playlist to write.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param iPlaylist A new current playlist.
	 */
	static void setCurrentPlaylist(Playlist iPlaylist) {
		currentPlaylist = iPlaylist;
	}

    /**
     * Reads the persisted status, so it answers from any ContextWrapper, not only from the
     * service.
     */
    static boolean isExpanding(ContextWrapper iContext) {
        return readStatus(iContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper iContext) {
        PlaylistStatus status = readStatus(iContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well, since an expand may end in a save to file.
     */
    static boolean isSavingOrExpanding(ContextWrapper iContext) {
        PlaylistStatus status = readStatus(iContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();

        // Broadcast helpers depend on this being set before onHandleIntent runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reads status at send time, so every caller sets the failure status first; a null file name
     * or id is left out of the intent.
     */
    private void broadcastError(@Nullable String iFileName, @Nullable String iPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (iFileName != null) {
            intent.putExtra(EXTRA_FILENAME, iFileName);
        }

        if (iPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, iPlaylistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status to a shared preferences.
     * @param iKey A key for saving the status.
     * @param iStatus A status to be saved.
     */
    private void saveStatus(String iKey, PlaylistStatus iStatus) {
        // commit writes synchronously, so readStatus on any thread sees the new status as soon as
        // setStatus returns.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(iKey, iStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sent only after SAVED has been stored, so a receiver calling readStatus sees SAVED.
     */
    private void broadcastPlaylistSaved(@Nullable String iFileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, iFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent iIntent, int iFlags, int iStartId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (iIntent != null) {
            final String action = iIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Flags the loader by setting its state directly, so its isCancelled check
                    // sees it after open.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super below and queued.
                stopSelf();
            }
        }

        return super.onStartCommand(iIntent, iFlags, iStartId);
    }

    @Override
	public void onDestroy() {
        // A loader doing a save is left running on destroy so the write can complete; loads are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null) {
            // An expander that has started or is still expanding is cancelled.
            if (expander.isStarted() || expander.isExpanding()) {
                expander.cancel();
            }
        }

		super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent iIntent) {
		if (iIntent != null) {
			final String action = iIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

				String fileName = iIntent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = iIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name ends the request at once with ERROR_LOADING and an error
                // broadcast whose file name may be absent.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

				// Returns null on stale, missing, unreadable, cancelled or failed files, with the
				// reason left in status.
				Playlist playlist = loadPlaylist(fileName, maxAge);

                // Any cancel flag overrides the result, even when a playlist was loaded, and
                // reports CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null) {

                    // Notify listeners that the playlist was loaded.
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist changes only on a successful, uncancelled load, so a
                        // failed load leaves the previous playlist for EXPAND and SAVE.
                        currentPlaylist = playlist;

                        intent.putExtra(EXTRA_FILENAME, fileName);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
				else {
                    // Notify listeners about not loaded playlist.
                    Intent intent = new Intent();
                    // EXTRA_STATUS tells why nothing was loaded: for example, a one-day-old file
                    // with the default limit gives STALE, a missing file NOT_FOUND, and a loader
                    // that failed without throwing leaves LOADING.
                    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(intent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist, normally set by an earlier LOAD; without one
                // the branch reports ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {

                    final String playlistId = playlist.id;
                    // Each array resource ID defaults to 0 when the extra is missing.
                    final int filesResId = iIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = iIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = iIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = iIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = iIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving; a null name passes this test, and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean toSave = !"".equals(fileName) && iIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    Playlist expandedPlaylist = null;
                    // Checked before any resource work, so a prior cancel costs no array loading.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {

                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {

                                    // The four arrays are passed to expand together with the same
                                    // resource set.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the current playlist so the expanded
                                    // playlist keeps it.
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.date = playlist.date;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // expander is null only when getResources returned null; expandedPlaylist is
                    // then null too, which leads to ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {

                        if (expandedPlaylist != null) {

                            // Status is set before the AudioService handoff and the broadcast, so
                            // receivers reading it see EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Pass the playlist to AudioService.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Notify listeners that the playlist was expanded.
                            if (expandedPlaylist != null) {
                                Intent intent = new Intent();
                                intent.setAction(ACTION_PLAYLIST_EXPANDED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the current playlist so a later SAVE writes the
                                // expanded one.
                                currentPlaylist = expandedPlaylist;

                                intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                localBroadcastManager.sendBroadcast(intent);
                            }


                            // Runs after the expanded broadcast; savePlaylist moves status to
                            // SAVING, then SAVED or ERROR_SAVING, and sends its own broadcast.
                            if (toSave) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist handles a null playlist or a missing name by reporting
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String fileName = iIntent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            }
		}
	}

    /**
     * Keeps the field and the stored value in step, so the service and static readers agree.
     */
    private void setStatus(PlaylistStatus iStatus) {
        status = iStatus;
        saveStatus(STATUS, status);
    }

	/**
	 * Loads a playlist from a local file.
	 * @param iFilename The name of a file with a playlist.
	 * @param iMaxAge Maximum age of a file in milliseconds.
	 * @return A playlist loaded from a file or null on error.
	 */
	@Nullable
	private Playlist loadPlaylist(@Nullable String iFilename, long iMaxAge) {
		Playlist result = null;

		// Replaces the loader field so a cancel or destroy acts on this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {

                // start is taken before open, so time spent opening does not count toward the age.
                final long start = System.currentTimeMillis();
                loader.open(this, iFilename);

                // If the loader was cancelled or failed, null is returned and status stays
                // LOADING; the caller then checks the cancel flags.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Age is measured from before open, so time spent opening is not counted. With
                    // the one-day default, a file stamped 25 hours earlier is STALE. A timestamp
                    // later than start gives a negative age, which is also treated as stale.
                    long age = start - loader.timestamp;
   
                    if (iMaxAge > 0) {
                        if (age < 0 || age > iMaxAge) { // The cached file is too old, it should be updated.
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }

                    // The cached file is fresh enough or caching is disabled.
                    result = loader.read(this);
                    // FRESH is set only after read returns without an exception.
                    setStatus(PlaylistStatus.FRESH);
                    
                    // Pass the loaded playlist to AudioService.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass; a missing file gives NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		
		return result;
	}

    /**
     * Each path ends either in SAVED with a saved broadcast or in ERROR_SAVING with an error
     * broadcast; the early return on success skips the error steps.
     */
    private void savePlaylist(Playlist iPlaylist, String iFileName) {
        if (iPlaylist != null && iFileName != null && !"".equals(iFileName)) {
            
            setStatus(PlaylistStatus.SAVING);

            // A new loader built around the playlist replaces the field, so onDestroy sees SAVING
            // and leaves this write alone.
            loader = new Playlist.PlaylistLoader(iPlaylist);
            if (loader != null) {

                try {
                    loader.save(this, iFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(iFileName);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on a null playlist, a null or empty name, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(iFileName, null);
    }
}
