/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads and per-track actions
 * through two bound services: AudioService plays tracks, and AudioCacheService keeps download
 * status, saved progress and cached files. The playlist is either built straight from resource
 * arrays or obtained from Podcast35200_PlaylistManager, a service started with LOAD, SAVE or
 * EXPAND intents that hands playlists back through a static slot and announces results with local
 * broadcasts. onStart binds both services and registers the broadcast receivers. onStop saves,
 * cancels the sync task, unbinds and unregisters, and clears the cache service reference.
 * CacheSyncTask reconciles the cache service's entries with files on disk and with the player's
 * state. The track context menu, the options menu and the transport buttons turn user choices into
 * service intents or direct service calls.
 */
package com.garlenix.yassenmichary;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives clicks from the transport buttons through OnClickListener, and row taps and row
 * context-menu requests from PlaylistAdapter through its two listener interfaces. All three paths
 * read the same playlist, audioService and audioCacheService fields, and each checks those for
 * null itself, because the services may not be connected yet.
 */
public class Podcast35200 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    // Ringtone types passed to SetRingtoneService
    private final static int RINGTONE = 1;
    /**
     * ringtoneTypeName maps each of these three values to a display string and throws
     * IllegalArgumentException for any other value. The same value travels to SetRingtoneService
     * as the RINGTONE_TYPE extra.
     */
    private final static int NOTIFICATION_SOUND = 2;
    private final static int ALARM_SOUND = 4;

    // Context menu groups
    private final static int SET_AS_RINGTONE_GROUP = 1;
    /**
     * The group id picks the action in onContextItemSelected, and the item id carries the track
     * position. The three SET_AS values are also used as runtime-permission request codes by
     * saveAudioWithPermission, which is why onRequestPermissionsResult switches on them.
     */
    private final static int SET_AS_NOTIFICATION_GROUP = 2;
    private final static int SET_AS_ALARM_GROUP = 3;
    private final static int SHARE_GROUP = 4;
    private final static int TRACK_INFO_GROUP = 6;
    private final static int DOWNLOAD_AND_PLAY_GROUP = 11;
    private final static int ADD_TO_DOWNLOADS_GROUP = 12;
    private final static int CANCEL_DOWNLOAD_GROUP = 13;
    private final static int STREAM_GROUP = 14;
    private final static int PLAY_GROUP = 15;
    private final static int PAUSE_GROUP = 16;
    private final static int STOP_GROUP = 17;
    private final static int REWIND_GROUP = 18;
    private final static int DELETE_DOWNLOAD_GROUP = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is
     * distinct from the SET_AS group values 1 to 3 that serve as permission request codes, so the
     * two result paths cannot be confused.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;

    // Dialog IDs
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * The progress dialog starts the info fetch, and the info dialog shows what the fetch
     * produced.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * File the playlist manager loads from, saves to and saves into after expanding. It is also
     * baked into the load PendingIntent built by buildPlayIntent.
     */
    private final static String PLAYLIST_FILE = "Podcast35200_playlist.json";
    /**
     * Index and playlist cache files handed to the cache service when it is bound. A LOADED
     * broadcast naming either one triggers a new CacheSyncTask.
     */
    private final static String CACHE_INDEX_FILE = "audio_cache.dat";
    private final static String PLAYLIST_CACHE_FILE = "Podcast35200_cache.dat";

    /**
     * Gates the Download and play and Download entries of the track context menu. While it is
     * false, neither entry is added.
     */
    private static boolean allowDownloads;

    /**
     * Shared by every instance of this screen, so reachability answers are kept across recreation.
     * isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Index handed to TitleProvider.getTitle when share text must fall back to a generic title.
     */
    int activeIndex = -1;

    /**
     * Last text given to setStatusText. onSaveInstanceState saves it, and onCreate shows it again
     * after recreation.
     */
    private String statusText;

    /**
     * Inflated content of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view's offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the description scroll view. It is saved with the instance state
     * and re-applied by onPrepareDialog, so a rotated dialog keeps its place. showTrackInfo resets
     * it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * These fields hold the text the track info dialog shows; showTrackInfo sets them and the
     * instance state carries them. A null or empty value hides that section's heading, rule and
     * text, except the title, which falls back to a no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means a fetch was requested but not finished. It
     * is saved as a parcelable, so onCreate treats a restored value as a reason to bypass the
     * playlist cache age.
     */
    AudioItem pendingTrack;

    /**
     * Running info fetch. It is cancelled and cleared by the progress dialog's cancel and by
     * onDestroy, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI that isNewHtml rejects, so a live stream equal to it is not queried again. It is
     * volatile because task callbacks may read it off the UI thread. It is saved and restored
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * UI handler, used to post callbacks from background threads.
     */
    private final Handler handler = new Handler();

    /**
     * Set only when onToolbarSwatchReady reports a parent colour other than -1.
     */
    private int toolbarColor;
    /**
     * One Toast reused by setRepeatMode, so that repeated taps on the repeat indicator replace the
     * message instead of queueing new toasts.
     */
    private Toast toast = null;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Created in onCreate. Many methods call playlistView.getAdapter() without a null check on the
     * view, so they rely on onCreate having run. layoutManager is also used to save and restore
     * the scroll position.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown by the adapter. It may be swapped for the manager's loaded copy or for the
     * service's own instance when isSameAs matches, so that the screen and the player share one
     * object.
     */
    private Playlist playlist;

    /**
     * True while the track info dialog is up; OK or cancel clears it. It is saved so that
     * onCreate, after recreation, loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * When set, refreshAdapter or the service connection plays track 0 once and then clears it.
     */
    private boolean autoPlayPending;

    /**
     * True when Playlist.isExpandable says the playlist comes through the manager's load/expand
     * path. It decides whether onStop saves and onRestart reloads, and it survives recreation in
     * the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Set while the activity hands back a non-configuration instance during a configuration
     * change, and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * needRefreshAction keeps the Refresh item in the options menu. progressWhenReady records a
     * spinner request made before that item existed, and onCreateOptionsMenu applies it.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    /**
     * Null until onCreateOptionsMenu finds the Refresh item, and null again whenever that item is
     * removed. The spinner helpers test it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Action and track waiting for a permission; -1 means nothing is waiting. onActivityResult
     * continues only when both fields are set. Every exit of the permission flow resets them to
     * -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, with -1 meaning none. It is consumed once
     * by refreshAdapter or by the service connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService returns and serviceBound once the connection
     * arrives. Either flag stops onStart from binding again, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * All four receivers are registered on this manager in onStart and unregistered in onStop, so
     * they only see broadcasts while the screen is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up lazily and cached. onStop clears seekBar and titleView so the next use looks them
     * up again. titleBlinkVisible is flipped by each blink tick.
     */
    private SeekBar seekBar;
    private TextView titleView, currentTimeView;
    private boolean titleBlinkVisible = false;

    /**
     * Set by cacheConnection and cleared on disconnect or in onStop. cacheBound and cacheBinding
     * follow the same pattern as the audio service flags. cacheSyncTask holds the newest sync so
     * onStop can cancel it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound, cacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Each flag gates its own SET_AS context action; while it is false, selecting that group does
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled gates the Share row action. shareMenuShown decides whether the options menu
     * keeps the share item as an always-visible action or removes it.
     */
    private boolean shareEnabled = false;

    private boolean shareMenuShown = false;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED swap in the manager's loaded
     * playlist and sync it with the player. NOT_LOADED falls back to expanding. An ERROR whose
     * status is ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned below, so it compares the service with
                // the list shown until now. The service gets the new list only if it had none, or
                // was already playing this list.
                boolean updateAudioService =
                      (audioService != null) &&
                      ((audioService.getPlaylist() == null) ||
                       (audioService.getPlaylist().isSameAs(playlist)));

                // The default repeat and shuffle modes are applied to the loaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager passes the result through this static slot. A null result leaves the
                // current playlist, adapter and menu untouched.
                Playlist loaded = Podcast35200_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adjustPlaylist copies the service's current index and player state into the
                    // new list before the adapter shows it, so the highlighted row matches what is
                    // playing.
                    adjustPlaylist(playlist);

                    refreshAdapter();
                    // Only the LOADED path saves here. The EXPANDED path does not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating the menu makes onPrepareOptionsMenu recompute whether Go to
                    // current track is visible.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays
                // through an EXPAND request.
                expandPlaylist();
            } else if ("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService =
                      (audioService != null) &&
                      ((audioService.getPlaylist() == null) ||
                       (audioService.getPlaylist().isSameAs(playlist)));

                // The default repeat and shuffle modes are applied to the expanded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Podcast35200_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adjustPlaylist(playlist);

                    refreshAdapter();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when getLoadedPlaylist returned null, so a finished
                // expansion never leaves it running.
                hideRefreshProgress();
            } else if ("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.garlenix.yassenmichary.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drops every broadcast unless the service is playing this playlist. STATE_CHANGED starts a
     * resync and redraws, POSITION_CHANGED moves the seek bar and time label, and ERROR puts the
     * message in the track title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.garlenix.yassenmichary.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garlenix.yassenmichary.extra.STATE");
                intent.getIntExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 0);
                // The current track's row status and Go to current track follow the new state.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute(new Void[0]);
                supportInvalidateOptionsMenu();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garlenix.yassenmichary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0, which moves the seek bar to the start.
                    int position = intent.getIntExtra("com.garlenix.yassenmichary.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(position));
                    }
                }
            } else if ("com.garlenix.yassenmichary.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garlenix.yassenmichary.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The message also goes into statusText, so it survives recreation.
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlenix.yassenmichary.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garlenix.yassenmichary.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. STATUS_CHANGE redraws the rows. DELETED shows a toast
     * only for a URI in this playlist. LOADED of one of this screen's two cache files resyncs.
     * ERROR shows a non-empty message as a long toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlenix.yassenmichary.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garlenix.yassenmichary.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String key = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(key);
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.DELETED".equals(action)) {
                String key = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (playlist != null) {
                        // indexOf with the broadcast URI returns -1 for tracks of other playlists,
                        // so deletions elsewhere stay silent here.
                        if (playlist.indexOf(key) != -1) {
                            Toast.makeText(Podcast35200.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");
                if (filename != null) {
                    // Only the two files this screen merges into the cache service trigger a
                    // resync; LOADED broadcasts for other file names are ignored.
                    if (filename.equals(CACHE_INDEX_FILE) ||
                            filename.equals(PLAYLIST_CACHE_FILE)) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garlenix.yassenmichary.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast35200.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs off the UI thread over every playlist item, correcting cache entries that disagree with
     * files on disk or with the player. It returns whether any entry was changed. onPostExecute
     * redraws only for a true result from a task that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // The services are read once: onStop and onDestroy may clear the fields while this runs.
            final AudioCacheService audioCacheService = Podcast35200.this.audioCacheService;
            final AudioService audioService = Podcast35200.this.audioService;
            if ((playlist != null) && (audioCacheService != null)) {
                // Connection state is read once, so the whole pass uses the same answer.
                boolean available = ConnectionState.isAvailable();
                boolean canDownload = ConnectionState.canDownload();

                if (audioService != null) {
                    // The current track is only meaningful when the service plays this playlist.
                    // Otherwise AudioItem.empty() is compared against each item.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = samePlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked per item, so onStop's cancel(true) ends the pass at the next
                        // item.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean currentItem = item.isSameAs(currentTrack);

                        // Items unknown to the cache service are not reconciled. Only the
                        // current-track status step below applies to them.
                        if (audioCacheService.contains(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            // Two repairs. An entry flagged available whose file is gone loses its
                            // flag. An unflagged DOWNLOADED entry gets its flag back if the file
                            // exists, or drops to NONE if it does not. Example: a DOWNLOADED entry
                            // whose file was removed becomes NONE, and updated turns true.
                            if (cacheItem.available) {
                                boolean hasFile = available && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                if (hasFile == false) {
                                    audioCacheService.setFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = available && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                if (hasFile) {
                                    // If the file is still available offline,
                                    // restore its availability flag.
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    // If the file cannot be restored, clear its
                                    // downloaded status.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState status = cacheItem.status;
                            // QUEUED entries start downloading once downloads are allowed, but
                            // only for downloadable items that are not live streams.
                            if (canDownload && (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) &&
                                    (!samePlaylist || !currentItem || audioService.isStopped())) {
                                // A PLAYING or STREAMING status left on any item other than the
                                // service's current track of this playlist, or on a stopped
                                // current track, is reset to STOPPED.
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current track of this playlist gets PLAYING or STREAMING
                        // while playing, depending on isStreaming, and PAUSED while paused. In any
                        // other state the loop moves on without marking an update.
                        if (samePlaylist && currentItem) {
                            if (audioService.isPlaying()) {
                                audioCacheService.setStatus(uri, audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a bound player, only file availability is reconciled. No playback
                    // status is changed and no queued download is started.
                    final int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (audioCacheService.contains(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            if (cacheItem.available) {
                                boolean hasFile = available && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                if (hasFile) {
                                    continue;
                                }
                                audioCacheService.setFlag(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean hasFile = available && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                if (hasFile) {
                                    // If the file is still available offline,
                                    // restore its availability flag.
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    // If the file cannot be restored, clear its
                                    // downloaded status.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns its boolean, so the cast and unboxing see a non-null
            // value.
            Boolean wantUpdate = (Boolean) result;
            if (!isCancelled() && wantUpdate == true) {
                if (playlistView != null) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False for a null service and for a null or empty name. Otherwise it asks the file system
     * whether the path the cache service builds for that name exists.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
        return (audioCacheService != null) &&
                (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Aligns a freshly loaded playlist with the player. If the service plays a list that isSameAs
     * the loaded one but does not match it, the loaded list takes the service's current track. If
     * the service plays an unrelated list, the method returns without touching the service.
     * Otherwise the loaded list takes the service's player state and is handed to the service.
     */
    private void adjustPlaylist(Playlist loaded) {
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareShuffle();
                if (!servicePlaylist.matches(playlist)) {
                    // If this playlist matches the playlist used by the
                    // audio service, sync this playlist to the service's state.
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service list's own index is trusted only while it still points at the
                    // service's current item. Example: index -1 with current item X found at
                    // position 5 of the loaded list, first by item and then by URI, sets the
                    // current index to 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) ||
                        !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem twin = audioService.getCurrentItem();
                        if (twin != null) {
                            currentTrack = loaded.indexOf(twin);
                            if (currentTrack == -1) {
                                currentTrack = loaded.indexOf(twin.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found in the loaded list (-1) leaves its current index
                    // unchanged.
                    if (loaded.isValidIndex(currentTrack)) {
                        loaded.setCurrentIndex(currentTrack);
                    }
                }
                // Since the service is currently controlling this playlist, always
                // get the current state from the service.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache service.
     * It then restores the saved scroll position and consumes a pending auto-play request.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (((playlist != null) && (audioService != null))) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on a different
                // playlist, so it never interrupts playback in progress. Example: paused on this
                // same list means nothing plays, but the request is still cleared.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so a launch extra triggers at most one attempt
                // here.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast35200_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast35200_PlaylistManager.setLoadedPlaylist(playlist);

        AdLoader.showInterstitial(this,
                new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) &&
                playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if ((item != null) && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
                    if (allowDownloads) {
                        String uri = item.uri;
                        boolean queueable = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getStatus(uri);
                            // Download is not offered while the entry is queued, downloading,
                            // downloaded or playing. Download and play is hidden while streaming
                            // as well, but plain Download still appears in that state.
                            queueable = (status != CacheItem.CacheState.QUEUED) &&
                                    (status != CacheItem.CacheState.DOWNLOADING) &&
                                    (status != CacheItem.CacheState.DOWNLOADED) &&
                                    (status != CacheItem.CacheState.PLAYING);
                        }
                        if (queueable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ADD_TO_DOWNLOADS_GROUP, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    boolean isDownloading = (audioCacheService != null) &&
                            (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(uri);
                        // Stream is hidden while the entry is streaming, downloading, downloaded
                        // or playing.
                        streamable = (status != CacheItem.CacheState.STREAMING) &&
                                (status != CacheItem.CacheState.DOWNLOADING) &&
                                (status != CacheItem.CacheState.DOWNLOADED) &&
                                (status != CacheItem.CacheState.PLAYING);
                    }
                    if (streamable) {
                        menu.add(STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service plays this playlist and the
                    // row is its current index.
                    boolean isCurrentTrack = (audioService != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        // Rewind for the current track needs a playback position above 0.
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // Offer to clear the saved progress of a track that is not playing.
                        menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, non-downloadable or already downloaded tracks. Here the play state is
                    // read from playlist.playerState, which adjustPlaylist copies from the
                    // service.
                    boolean isCurrentTrack = (audioService != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered unless this row is current and already Playing.
                    if (!isCurrentTrack || (state != AudioService.PlayerState.Playing)) {
                        menu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is offered while Preparing as well as while Playing, and Stop in
                        // every state except Stopped.
                        if ((state == AudioService.PlayerState.Playing) ||
                                (state == AudioService.PlayerState.Preparing)) {
                            menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // Offer to clear the saved progress of a track that is not playing.
                        menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null) {
                        if (audioCacheService.isDownloaded(item.uri)) {
                            menu.add(DELETE_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track position that onCreateTrackContextMenu passed to menu.add, and
        // the group id selects the action.
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Download and play hands the cache service a PendingIntent that starts playback of
            // this track. When the cache service is not bound, the same request is sent as a
            // DOWNLOAD intent with AUTOPLAY extras.
            case DOWNLOAD_AND_PLAY_GROUP: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps each PendingIntent distinct, so one track's
                        // play request does not reuse another's extras.
                        final int requestCode = RequestCodes.next();
                        PendingIntent intent = buildPendingPlayIntent(this, playlist, position, item.title, requestCode);
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithIntent(item.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same routing as Download and play, without the play intent and with AUTOPLAY false.
            case ADD_TO_DOWNLOADS_GROUP: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", item.uri);
                            intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_GROUP: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) &&
                        (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case PLAY_GROUP:
            // Play and Stream share one path. playTrack leaves the choice between the file and the
            // network to the service.
            case STREAM_GROUP: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case PAUSE_GROUP: {
                if (audioService != null) {
                    // Re-checked on selection, because playback may have moved on since the menu
                    // was built. A row that is no longer current is ignored.
                    if ((playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setProgressEnabled(true);
                        Intent intent = new Intent(audioService.getActionPause(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case STOP_GROUP: {
                if (audioService != null) {
                    if ((playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setProgressEnabled(true);
                        Intent intent = new Intent(audioService.getActionStop(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case REWIND_GROUP: {
                // The current track is sought to 0 and its saved progress cleared. Any other row
                // only has its saved progress cleared, using playlist.keyAt as the cache key. Both
                // need a bound audio service. Rows redraw only when something changed.
                boolean didSomething = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setProgressEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.keyAt(position), 0);
                            }
                            didSomething = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.keyAt(position), 0);
                            didSomething = true;
                        }
                        if (didSomething) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case DELETE_DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case SHARE_GROUP: {
                // The share text comes from describeTrack, with the title-based text used if it
                // comes back empty. Without a playlist or a readable item, a toast replaces the
                // share sheet.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TitleProvider.getTitle(this, activeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // On Android 6.0 and later, writing settings needs a separate grant first. The group
            // and track are remembered so onActivityResult can resume the flow after the settings
            // screen.
            case SET_AS_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(SET_AS_RINGTONE_GROUP, position);
                    } else {
                        requestSettingsPermission(SET_AS_RINGTONE_GROUP, position);
                    }
                }
                break;
            case SET_AS_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(SET_AS_NOTIFICATION_GROUP, position);
                    } else {
                        requestSettingsPermission(SET_AS_NOTIFICATION_GROUP, position);
                    }
                }
                break;
            case SET_AS_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(SET_AS_ALARM_GROUP, position);
                    } else {
                        requestSettingsPermission(SET_AS_ALARM_GROUP, position);
                    }
                }
                break;
            // Only the track is recorded here. Showing the progress dialog makes onPrepareDialog
            // start the fetch.
            case TRACK_INFO_GROUP: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group reports the item as consumed, even when its checks led to no action.
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared static helper with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35200_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * A parent colour of -1 leaves toolbarColor as it was.
     */
    @Override
    protected void onToolbarSwatchReady(int parentColor, int swatchColor) {
        if (parentColor != -1) {
            toolbarColor = parentColor;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35200_activity_title);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean wantRefresh = false;
        if (savedInstanceState != null) {
            // A restored info dialog or a pending fetch sets wantRefresh, which forces a cache age
            // of 0 below.
            wantRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wantRefresh;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                wantRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Re-applies restored status text to the title view.
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this screen starts the work itself. When it is still loading
        // or expanding, its broadcast delivers the result later, and a running expansion gets the
        // spinner now.
        if (!Podcast35200_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast35200_track_types,
                    R.array.Podcast35200_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start uses one day as the max age.
                // Recreating with the track info dialog open, or with a fetch pending, passes 0.
                long cacheMaxAge = (!showingTrackInfo && !wantRefresh) ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(cacheMaxAge);
            } else {
                // Uses the same id, update mode, shuffle mode, repeat mode and activity class as
                // expandPlaylist, fed from the same four resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast35200/podcast_playlist_4";
                builder = builder.fromResources(this,
                        R.array.Podcast35200_track_files,
                        R.array.Podcast35200_track_titles,
                        R.array.Podcast35200_track_descriptions,
                        R.array.Podcast35200_track_types);
                builder.updateMode = Playlist.UpdateMode.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.garlenix.yassenmichary.Podcast35200_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here. After recreation the saved values
                // are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast35200_track_types,
                        R.array.Podcast35200_track_files);
            }
            if (Podcast35200_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.garlenix.yassenmichary.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.garlenix.yassenmichary.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds,
            // until it stops itself or is stopped.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile(CACHE_INDEX_FILE);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlenix.yassenmichary.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.DELETED");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.LOADED");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlenix.yassenmichary.broadcast.STATE_CHANGED");
            filter.addAction("com.garlenix.yassenmichary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlenix.yassenmichary.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlenix.yassenmichary.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlenix.yassenmichary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlenix.yassenmichary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlenix.yassenmichary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus readStatus = Podcast35200_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, since an expansion saves its own
            // result.
            if (!Podcast35200_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)(playlistView.getAdapter());
        if (adapter != null) {
            adapter.setAudioCache((AudioCacheProvider) null);
        }

        // requestSaveIfChanged receives the service while it is still bound. After the unbind
        // below, audioCacheService is null.
        AudioCacheService.requestSaveIfChanged(this, audioCacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, a player with no playlist or an empty one receives this screen's list. A
        // player already on this list supplies its own instance, which replaces ours in the field
        // and the adapter. A player on another list is left alone. A cache resync and any pending
        // auto-play follow.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist counts as none, so it is replaced.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setProgressEnabled(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setProgressEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)(playlistView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
                // Unlike refreshAdapter, this path plays the requested track without checking
                // whether the player is busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, points the cache at this screen's index file and merges its playlist cache,
        // re-enables progress when the player is on this list, and gives the adapter the cache so
        // rows can show download state, then resyncs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_INDEX_FILE);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILE);

            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        audioService.setProgressEnabled(true);
                    }
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)(playlistView.getAdapter());
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;

            PlaylistAdapter adapter = (PlaylistAdapter)(playlistView.getAdapter());
            if (adapter != null) {
                adapter.setAudioCache((AudioCacheProvider) null);
            }
        }
    };

    // Toggles the visibility of the current time view.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it. Starting from false, the first
            // tick hides the time, the second shows it, and so on.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling removes the dialog, so the next show builds a fresh one. When
                        // no task is set, pendingTrack is kept.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the no-title string instead of a blank
                        // line.
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Posted so the saved offset is applied after the description has been
                            // laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Every outcome except cancellation opens the info dialog. Success passes the
                    // stream info, and failure or error passes StreamInfo.empty(), so the dialog
                    // shows at least the item's own title and description.
                    final TrackInfoTaskCallback infoListener = new TrackInfoTaskCallback() {
                        @Override
                        public void trackInfoReady(AudioItem found, StreamInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void trackInfoCancelled() {
                            // Whoever cancels the task (the dialog's cancel, onDestroy) clears up.
                        }

                        @Override
                        public void trackInfoFailed(AudioItem failed) {
                            showTrackInfo(item, StreamInfo.empty());
                        }

                        @Override
                        public void trackInfoHtml(AudioItem found, String html) {
                            // The raw reply is not shown.
                        }

                        @Override
                        public void trackInfoError(AudioItem failed, String html) {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    };
                    // Live streams are queried remotely unless isNewHtml rejects their URI, and
                    // then the dialog opens at once with empty info.
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml is not queried again. Its
                        // dialog opens with StreamInfo.empty().
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoListener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingTrack = item;
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(infoListener);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String audioFolder = playlist.audioFolder;
                            // A non-empty audio folder prefixes the asset path, for example
                            // "audio" and "ep1.mp3" give "audio/ep1.mp3".
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(infoListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // With no pending track, for example after a cancel, the progress dialog is
                    // removed at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean started = false;
                // Go to current track opens the episode screen only when the player is on this
                // list and has a current index, the same rule onPrepareOptionsMenu uses for
                // visibility. Otherwise a toast explains that there is no current track.
                if ((playlist != null) && (audioService != null)) {
                    boolean isVisible = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isVisible && (index != -1)) {
                        Intent intent = new Intent(this, Podcast35200_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast35200_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        started = true;
                    }
                }
                if (!started) {
                    Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list can return to it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // While the player is active, the share text is its track title, unless that
                // equals the no-track string, followed by the current item's URI. Otherwise the
                // playlist's current item is described, and the title-based text is the final
                // fallback.
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleProvider.getTitle(this, activeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                consumed = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                consumed = false;
        }

        // The superclass sees the item only when this switch did not consume it.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isVisible = false;
            if ((playlist != null) && (audioService != null)) {
                isVisible = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                isVisible = isVisible && (index != -1);
            }
            item.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermissionGroup != -1) && (pendingPermissionTrack != -1)) {
                    saveAudioWithPermission(pendingPermissionGroup, pendingPermissionTrack);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if ((v == null)) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                // Without a playlist the index sent is 0.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", trackIndex);

                intent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 2);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionPause(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrevious(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionNext(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode nextShuffle;
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                nextShuffle = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                nextShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing its
            // toast.
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.garlenix.yassenmichary.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", mode.name());
                editPrefs.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shuffle mode given to playlists built, loaded or expanded here and compared by the shuffle
     * indicator; it returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void playTrack(int index) {
        // Sets the playlist's current index first, so the row highlight and the player agree, then
        // looks the item up through the adapter. Without an adapter item or a player, nothing is
        // sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = (adapter != null) ?
                adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setProgressEnabled(true);
            Intent intent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            intent.putExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                // Saved progress of 0 or more is sent as SEEK_TO, so a rewound track starts at 0.
                if (progress >= 0) {
                    intent.putExtra("com.garlenix.yassenmichary.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;
            // When the player is not bound yet, it is bound with the same play intent, and
            // serviceConnection then finishes the wiring.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setStatusText(final String text) {
        // Stored for onSaveInstanceState and shown in the track title view when that view exists.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean isNewHtml(String uri) {
        // False for a null URI or one equal to lastBadHtml, so such live streams are not fetched
        // again.
        return (uri != null) &&
                !uri.equals(lastBadHtml);
    }

    private void showRefreshProgress() {
        // Without the menu item yet, the request is remembered and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the spinner and any remembered request, so a later menu creation does not show it
        // again.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the pending fetch before posting, so a cancel of the progress dialog arriving
        // meanwhile does nothing. The rest runs on the UI thread because task callbacks may arrive
        // from elsewhere.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastString = "";
                    // Info counts as present only when it is not null and not the object returned
                    // by StreamInfo.empty(), compared by reference. Example: item title "Ep 1"
                    // with song "Intro" gives "Ep 1", a blank line, then "Intro". Artist, album
                    // and year are always reset to empty, so those sections stay hidden.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle =
                                (info.getSongTitle().length() > 0) ? (item.title + lineBreak + lineBreak + info.getSongTitle()) :
                                        item.title;
                        // A non-zero status shows the online text. Below it come current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastString = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE_GROUP: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RINGTONE);
                }
                break;
            }
            case SET_AS_NOTIFICATION_GROUP:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, NOTIFICATION_SOUND);
                }
                break;
            case SET_AS_ALARM_GROUP:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    private void setAsRingtone(final int index, int type) {
        // Refuses, with a toast, when external storage is not mounted, the index is invalid, the
        // track is a live stream, or a ringtone is requested on a device without telephony.
        // Otherwise it hands the item, audio folder and type to SetRingtoneService.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && (type == RINGTONE)) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.garlenix.yassenmichary.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.garlenix.yassenmichary.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.garlenix.yassenmichary.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Maps RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND to their names and throws for any
        // other value.
        int resId = 0;
        switch (type) {
            case RINGTONE:
                resId = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString (resId);
    }

    private boolean hasTelephony() {
        // Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE. A missing
        // manager therefore counts as having telephony.
        TelephonyManager phoneManager =
                (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        return (phoneManager == null) ||
                (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static PendingIntent buildPendingPlayIntent(Context context,
                                                Playlist playlist, int index, String message, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, index, message);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist, int index, String message) {

        Intent intent = new Intent("com.garlenix.yassenmichary.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", index);
        intent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.garlenix.yassenmichary.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.garlenix.yassenmichary.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast35200_PlaylistManager.getActionPrefix());

        if ((message != null) && !message.isEmpty()) {
            intent.putExtra("com.garlenix.yassenmichary.extra.TITLE", message);
        }
        Intent loadIntent = Podcast35200_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.garlenix.yassenmichary.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    private static String getEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_" + "event";
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the player and the playlist exist and the player's list isSameAs
        // this one.
        return (audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist());
    }

    private void requestSettingsPermission(int group, int trackIndex) {
        // Records the waiting action, then asks the user. OK opens the system write-settings
        // screen for this package, whose result arrives in onActivityResult. Cancel, back or the
        // negative button drop the waiting action.
        pendingPermissionGroup = group;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garlenix.yassenmichary"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    private void saveAudioWithPermission(int group, int trackIndex) {
        // Records the waiting action first, because the permission callbacks read it. Without
        // storage permission it either explains first or requests directly, with the group as
        // request code. With permission it sets the sound now and clears the waiting fields.
        pendingPermissionGroup = group;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast35200.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }},
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }}
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group
                );
            }
        } else {
            switch (group) {
                case SET_AS_RINGTONE_GROUP:
                    setAsRingtone(trackIndex, RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_GROUP:
                    setAsRingtone(trackIndex, NOTIFICATION_SOUND);
                    break;
                case SET_AS_ALARM_GROUP:
                    setAsRingtone(trackIndex, ALARM_SOUND);
                    break;
                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionTrack = -1;
        }
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 writing settings needs no runtime grant, so this is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button id it receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private String describeTrack(AudioItem item) {
        // Produces "Title (Artist, Album, Date) URI" inside the listening_to string, including
        // only the parts present and separating them with commas. Example: title "Ep 1" and album
        // "Season 2" with no artist or date give "Ep 1 (Season 2) " followed by the URI. Without a
        // title only the URI is used, and with neither the message is empty.
        String message = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                boolean hasArtist, hasAlbum, hasDate;
                String artist = item.artist;
                String album = item.album;
                String date = item.published;
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasDate = (date != null) && (date.length() > 0);
                if (hasArtist | hasAlbum | hasDate) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        trackTitle += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                message = trackTitle + (trackTitle.length() > 0 ? " " : "") + item.uri;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * maxAgeMilliseconds is passed through unchanged as MAX_AGE_MILLISECS. onCreate sends
     * DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Results arrive as broadcasts handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.action.LOAD", null,
                this, Podcast35200_PlaylistManager.class);
        intent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        // The current playlist is placed in the manager's static slot before the SAVE intent
        // starts the service.
        Intent intent = new Intent("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.action.SAVE", null,
                this, Podcast35200_PlaylistManager.class);
        intent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast35200_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager's slot with a playlist built from the same settings as onCreate's
        // fixed path, but without fromResources; the four resource array ids travel as extras
        // instead. The manager is asked to save after expanding, and the spinner starts now and
        // stops when EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.garlenix.yassenmichary.Podcast35200.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast35200_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast35200/podcast_playlist_4";
        builder.updateMode = Playlist.UpdateMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.garlenix.yassenmichary.Podcast35200_Episode";
        Podcast35200_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35200_track_files);
        intent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35200_track_titles);
        intent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35200_track_descriptions);
        intent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35200_track_types);

        intent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void restoreScrollPosition() {
        // Scrolls to the row index saved by saveScrollPosition, or to row 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Saves the first fully visible row, using 0 when none is, plus the playlist's player
        // state name and current index, with a synchronous commit.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editPrefs.putString("playerState", playlist.playerState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editPrefs.commit();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the player for its position. A position of -1 shows "0:00" instead of a
            // formatted time. Nothing is updated without a player or a seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // The updater reschedules itself every second only while the service is
                        // playing. After a pause or stop the loop ends until it is posted again.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
}
