/*
 * Shows one podcast episode with play and pause controls, a seek bar, a status line and menus to
 * download, cancel, delete, stream, rewind, stop, share or jump to the playing track. Playback
 * runs in AudioService, while download state and saved positions live in AudioCacheService.
 * onStart binds both services and onStop drops both, so every use first checks the fields that the
 * asynchronous connection callbacks fill. Three local broadcast receivers compare the file or
 * track a message names with the shown one before they update any view. The playlist and
 * trackIndex fields are the shared state: showTrack sets them and redraws, and most checks compare
 * them with the audio service's own playlist and trackIndex.
 */
package com.garlenix.yassenmichary;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Extends AndromoActivity and answers its hooks near the end of the class, such as which layout to
 * set, whether a toolbar is shown and the names reported for analytics. The rest of the class is
 * the player screen itself.
 */
public class Podcast35200_Episode extends AndromoActivity {
    // download menu items are only offered while this is set
    private static boolean downloadEnabled = false;

    /**
     * Static, so one checker serves every instance. isParentReachable passes it this activity and
     * the fixed key "material".
     */
    private static ParentReachability parentChecker = new ParentReachability();
    // index of the podcast in the app's activity class arrays
    int activityIndex = -1;
    // services
    private AudioService audioService;
    /**
     * Set just before bindService in onStart and in startAndBindAudio. It stops a second bind from
     * being issued while the first still waits for its callback, and it makes onStop unbind even
     * when onServiceConnected never ran.
     */
    private boolean audioBindRequested;
    /**
     * True only after onServiceConnected has obtained a live AudioService; onServiceDisconnected
     * and onStop clear it. startAndBindAudio uses it to choose between binding and an immediate
     * seek bar refresh.
     */
    private boolean audioConnected;
    /**
     * The bound cache service, or null before the connection arrives and after onStop. Download
     * checks, saved positions and status text all read it, and each of them treats null as nothing
     * known.
     */
    private AudioCacheService audioCacheService;
    /**
     * Serves the same purpose as audioBindRequested: it stops a second bind while one is pending
     * and lets onStop unbind before the callback has arrived.
     */
    private boolean cacheBindRequested;
    /**
     * Set by the connection callback even when the binder's reference is already empty, unlike
     * audioConnected, so onStop still unbinds in that case.
     */
    private boolean cacheBound;
    // a LocalBroadcastManager to get notifications from the services
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and unregistered and nulled in onStop, so at most one instance of
     * each listens at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    // the playlist and the track being shown
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it
     * only for an index that yields an item, onCreate reads it back from the saved state, and it
     * is compared with audioService.trackIndex to tell whether this episode is the one the service
     * holds.
     */
    private int trackIndex = -1;
    // menu items
    private MenuItem gotoTrackItem;
    /**
     * The option items are found in onCreateOptionsMenu. Until the menu exists they stay null, and
     * updateMenuItems and updateGotoItem then change nothing.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // visibility of the current time while it blinks
    private boolean blinkVisible;
    // UI elements
    private ImageButton playButton;
    /**
     * The view fields are filled lazily by whichever method first needs each one. onStop nulls
     * statusText and seekBar so that they are looked up again after the activity returns.
     */
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    // sharing
    private boolean shareEnabled = false;
    /**
     * Default used by the play button and the Play context item. onStart replaces it with the
     * value from PodcastPreferences, so STREAM holds only until the first start.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created together with the activity on the main thread. The DELETED handler posts its delayed
     * status refresh through it, so that code runs on the same thread as the views.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the seek bar up once and caches it in the field. Callers test this method for null and
     * then use the field seekBar directly, relying on that side effect.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Example: while the cache reports DOWNLOADING for a playing file, DOWNLOADING is shown. Once
     * the cache reports NONE, the caller's STREAMING or PLAYING is shown instead.
     */
    private CacheItem.CacheState resolveCacheState(String cacheName, CacheItem.CacheState fallback) {
        // Asks the cache first. An unbound service, the state NONE and a PAUSED left by pausePlayback
        // fall back to the caller's state, for example PLAYING while the service plays.
        CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(cacheName) : CacheItem.CacheState.NONE;

        return (status != CacheItem.CacheState.NONE && status != CacheItem.CacheState.PAUSED) ? status : fallback;
    }

    private int toolbarColor;
    /**
     * Last color applied by applyToolbarColor. Its starting value stays in use when the method is
     * called with -1 and the toolbar theme attribute is not defined.
     */
    private int color = 0xdfffffff;

    /**
     * Called with -1 from onCreate and with the body color from onToolbarSwatchReady, so the final
     * tint follows whichever call ran last. The play and pause icons get a SRC_IN color filter,
     * which keeps their shape and replaces their color. The five text views for the times, status,
     * track number and date get the same text color, while the title and description keep theirs.
     */
    private void applyToolbarColor(int customColor) {
        // -1 means the color is taken from the toolbar theme
        if (customColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

            // A resource id of 0 means the theme defines no toolbar theme; color then keeps its
            // previous value.
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getDefaultColor(ThemeUtils.getTextColors(this, toolbarThemeResId));
            }
        } else {
            color = customColor;
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(color);
        }

        textView = (TextView) findViewById(R.id.status_text);

        if (textView != null) {
            textView.setTextColor(color);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(color);
        }

        textView = (TextView) findViewById(R.id.track_text);

        if (textView != null) {
            textView.setTextColor(color);
        }

        textView = (TextView) findViewById(R.id.date_text);

        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * STOPPED and READY clear the line, so an idle episode shows no status. Every other state
     * shows its display name from the enum, for example PAUSED or DOWNLOADED.
     */
    private void showStatus(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getDisplayName(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Used for text that is not a plain cache state: buffering, download progress in bytes, the
     * deleted notice and error messages that carry their own text.
     */
    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Checks for the id first, so calling it again on a menu that already has the item adds no
     * duplicate. Items go into no group and take no explicit order.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textResId) {
        MenuItem item = menu.findItem(id);

        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, textResId);
        }
    }

    /**
     * Returns the URI of the shown episode, which is the key for every cache lookup and for
     * matching broadcasts. It returns an empty string when there is no playlist or trackIndex
     * yields no item, and the broadcast checks refuse empty names before comparing.
     */
    private String getCurrentFile() {
        AudioItem item;

        if ((playlist != null) && ((item = playlist.getItem(trackIndex)) != null)) {
            return item.uri;
        }

        return "";
    }

    /**
     * Does nothing while the cache service is unbound. The cache connection callback calls it
     * again for the shown item once the service arrives.
     */
    private void updateStatus(String file) {
        if (audioCacheService != null) {
            showStatus(audioCacheService.getStatus(file));
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and the surrounding buttons view gets
     * the matching listener. A tap on that area therefore plays when playback is stopped and
     * pauses when it is playing.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the download bar. It is used when a download ends, fails or is cancelled, and when the
     * shown track is not downloading.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false while the cache is unbound. Otherwise any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, so NONE, CANCELLED, ERROR, STREAMING or PAUSED all
     * permit one.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(file);

        return (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);
    }

    /**
     * True when the service holds this playlist and stands on the shown index. It does not ask
     * whether audio is actually playing, which is why callers add isPlaying or isPaused.
     */
    private boolean isCurrentPlaying() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())) &&
                (audioService.trackIndex == trackIndex));
    }

    /**
     * Compares only the playlists, so it holds for any track of this podcast in the service; stop
     * and rewind use it.
     */
    private boolean isPlayingPlaylist() {
        if ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()))) {
            return true;
        }

        return false;
    }

    /**
     * Compares the playlist's own current index with the shown index. updateGotoItem offers the
     * jump only when the two differ.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * Unlike isDownloading, this also counts QUEUED, so the context menu's cancel entry appears as
     * soon as a download is waiting.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(file);

        return ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING));
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(file);

        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Null and empty names never match, so a broadcast without a file name cannot touch the shown
     * episode even when getCurrentFile also returns an empty string.
     */
    private boolean isCurrentFile(String file) {
        return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
    }

    /**
     * Returns NONE while the cache service is unbound. showTrack uses it only to decide whether
     * the download bar stays visible.
     */
    private CacheItem.CacheState getCacheState(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(file);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state of the shown file and
     * changes only those whose visibility differs. It requests a menu rebuild only when something
     * changed, because progress broadcasts call it often. The rebuild runs onPrepareOptionsMenu,
     * which applies its own rules, including downloadEnabled.
     */
    private void updateMenuItems() {
        boolean updated = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // A track counts as downloadable only while it is not already in the cache. Cancel is
            // also gated on this value below; delete needs the file in the cache.
            boolean isDownloadable = ((item != null) && item.isDownloadable() &&
                    !audioCacheService.isDownloaded(file));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible(), newVisible = (isDownloadable &&
                        canDownload(file));

                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    updated = true;
                }
            }

            // Here cancel needs the DOWNLOADING state. A file that is merely QUEUED gets the item
            // only through onPrepareOptionsMenu, which uses isQueuedOrDownloading.
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible(), newVisible = (isDownloadable &&
                        isDownloading(file));

                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    updated = true;
                }
            }

            // Delete does not use isDownloadable, because that value is false exactly when the
            // file is already in the cache.
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible(), newVisible = ((item != null) && item.isDownloadable() &&
                        audioCacheService.isDownloaded(getCurrentFile()));

                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    updated = true;
                }
            }
        } else {
            // Without a cache service or a playlist nothing can be downloaded or deleted, so every
            // item that is currently shown gets hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Offers the jump only while the service holds this playlist and the playlist's current index
     * differs from the shown one. Example: showing index 2 while the current index is 5 makes the
     * item visible, and after showTrack(5) it hides again.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible(), newVisible = ((audioService != null) &&
                    (trackIndex != -1) && isPlayingPlaylist() && !isCurrentTrack());

            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Only a positive saved position moves the bar; 0 leaves whatever the bar already shows.
     * Positions are in milliseconds, the same unit as the bar's maximum.
     */
    private void restoreSavedProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatTime(progress));
            }
        }
    }

    /**
     * Puts the bar and the elapsed time back to zero. It is used when the service reports Stopped
     * or reports the state of another track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Returns the bar's position in milliseconds, or 0 if the bar is missing. playWithMode sends
     * it as SEEK_TO and saves it in the cache.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    // called by the pause button and the menu
    private void pausePlayback() {
        // Pauses only when the service holds this playlist and the shown index; for any other
        // track the call does nothing.
        if ((audioService != null) && (playlist != null)) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean trackPlaying = (audioService.trackIndex == trackIndex);

            if (samePlaylist && trackPlaying) {
                // mark the file as paused in the cache
                if (audioCacheService != null) {
                    // The PAUSED mark is set before the intent is sent. resolveCacheState treats
                    // PAUSED like NONE, so the status line later falls back to the player's own
                    // state.
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }

                // Sent through startService with the PAUSE action. The service's STATE_CHANGED
                // broadcast then switches the buttons and starts the blink.
                Intent intent = new Intent("com.garlenix.yassenmichary.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);

                startService(intent);
            }
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Central redraw for one episode. An index with no item changes nothing. Otherwise trackIndex
     * is updated first, followed in order by the title, position text, date, description, status,
     * download bar, saved position, total time, menus and controls, so the later steps read the
     * new trackIndex and URI.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;

                String name = item.title;
                String description = item.description;
                String date = "";

                // A published string that DateParser cannot read is shown as it is. A parsed one
                // becomes an abbreviated relative span against the current time, counted in
                // minutes at the finest.
                if ((item.published != null) && (item.published.length() > 0)) {
                    Date published = DateParser.parse(item.published);
                    Date current = new Date();

                    if (published != null) {
                        date = DateUtils.getRelativeTimeSpanString(published.getTime(),
                                current.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.published;
                    }
                }

                // Fill in the title of the current track.
                TextView textView = (TextView) findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(name);
                }

                String trackDescription;

                textView = (TextView) findViewById(R.id.track_text);

                if ((trackIndex != -1) && (playlist != null)) {
                    // trackIndex is zero-based, so the first of twelve episodes passes 1 and 12 to
                    // the x_of_y format.
                    trackDescription = getString(R.string.x_of_y, (trackIndex + 1),
                            playlist.size());

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);

                if ((date != null) && (date.length() > 0)) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                // Fill in the description for the current track.
                if (description == null) {
                    description = this.getString(R.string.no_description);
                }

                textView = (TextView) findViewById(R.id.description_text);

                if (textView != null) {
                    textView.setText(description);
                }

                TextView authorLabel = (TextView) findViewById(R.id.artist_heading);
                View authorLine = findViewById(R.id.artist_line);
                TextView authorView = (TextView) findViewById(R.id.artist_text);
                String author = "";

                if (author.length() > 0) {
                    if (authorLabel != null) {
                        authorLabel.setVisibility(View.VISIBLE);
                    }

                    if (authorLine != null) {
                        authorLine.setVisibility(View.VISIBLE);
                    }

                    if (authorView != null) {
                        authorView.setText(author);
                        authorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (authorLabel != null) {
                        authorLabel.setVisibility(View.GONE);
                    }

                    if (authorLine != null) {
                        authorLine.setVisibility(View.GONE);
                    }

                    if (authorView != null) {
                        authorView.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache first; syncPlaybackState at the end can replace
                // it with the player's state.
                updateStatus(item.uri);

                CacheItem.CacheState state = getCacheState(item.uri);

                // The download bar stays up only while the file is DOWNLOADING, so the next
                // PROGRESS broadcast can keep filling it.
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreSavedProgress(item.uri);

                if (item.durationSeconds > 0) {
                    // the duration is in seconds, the seek bar works in milliseconds
                    setTotalTime(FormatUtils.formatDuration(item.durationSeconds));

                    if (getSeekBar() != null) {
                        // Example: a 95-second episode sets the maximum to 95000, which matches
                        // the millisecond positions from the service and the cache. With no
                        // duration, the old maximum and total time stay.
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }

                // These steps depend on trackIndex and on the services. The connection callbacks
                // refresh the same parts once the services are bound.
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();

                String analyticsDescription = "Podcast (" +
                        ActivityHelper.getActivityName(this, activityIndex) + ")";
            }
        }
    }

    /**
     * Listener for the play button. It starts the shown track in the mode from preferences, the
     * same way the Play context item does.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Listener for the pause button. pausePlayback ignores the tap unless this track is the one
     * the service holds.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Both listeners exist from construction, so updateControlButtons can swap either one onto the
     * buttons view at any time.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Start playback of the shown track, streaming or downloading as the mode says.
    private void playWithMode(PlayMode mode) {
        // Needs a playlist and a valid shown index. The playlist goes to the service before any
        // PLAY intent, so the intent's TRACK_INDEX refers to this list. Local or cached items play
        // directly. A remote, non-live, downloadable item plays from a finished download, streams
        // in STREAM mode, or is otherwise downloaded with a play intent that starts it once the
        // download completes.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoResume(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item == null) {
                return;
            }

            if (item.isLocal() || item.isCached()) {
                // local files aren't a problem
                Intent intent = new Intent("com.garlenix.yassenmichary.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);

                // Every PLAY intent carries the index, player type 2 and the bar's position as
                // SEEK_TO. The same position is saved in the cache, so a later start of this file
                // begins there too.
                intent.putExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 2);

                int progress = getSeekPosition();

                intent.putExtra("com.garlenix.yassenmichary.extra.SEEK_TO", progress);

                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, progress);
                }

                // PLAYING is shown at once instead of waiting for the service's broadcast.
                showStatus(CacheItem.CacheState.PLAYING);
                startAndBindAudio(intent);
            } else if (!item.type.isLiveStream() && item.isDownloadable()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(item.uri)) {
                        // previously downloaded
                        Intent intent = new Intent("com.garlenix.yassenmichary.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        intent.putExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 2);

                        int progress = getSeekPosition();

                        intent.putExtra("com.garlenix.yassenmichary.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(item.uri, progress);
                        // If the service is already streaming this very file, the status says
                        // STREAMING; otherwise it says PLAYING.
                        showStatus(((audioService != null) &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) ?
                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAndBindAudio(intent);
                    } else if (mode == PlayMode.STREAM) {
                        // start streaming
                        Intent intent = new Intent("com.garlenix.yassenmichary.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        intent.putExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 2);

                        int progress = getSeekPosition();

                        intent.putExtra("com.garlenix.yassenmichary.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(item.uri, progress);
                        // This is the mirror case: when the service is already playing this file
                        // from storage, PLAYING is shown; otherwise STREAMING.
                        showStatus(((audioService != null) &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingFromFile()) ?
                                CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAndBindAudio(intent);
                    } else if (canDownload(item.uri)) {
                        // download the file; it plays once the download is done
                        String fromUri = item.uri;

                        // A file that is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING never reaches
                        // this branch, so repeated taps do not start a second download. External
                        // storage is checked before downloading, and the position is saved so
                        // playback after the download starts from it.
                        if (fromUri != null && fromUri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());

                                // downloadWithIntent returns false when the download cannot be
                                // started, which leads to the toast. A fresh request code from
                                // RequestCodes.next() keeps this pending play intent from being
                                // matched to an earlier one that used the same code.
                                if (!audioCacheService.downloadWithIntent(fromUri, false, true,
                                        Podcast35200.buildPendingPlayIntent(this, playlist, trackIndex,
                                                item.title, RequestCodes.next()))) {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Without a bound cache service, neither a download nor cached playback can be
                    // chosen, so a toast tells the user instead.
                    Toast.makeText(this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through a reference that can already be empty. In
            // that case the method returns without setting audioConnected; onStop still unbinds, as
            // the bind was requested.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            // From here the service is usable: the seek bar is synced first, and then the
            // playlists are reconciled.
            audioConnected = true;
            // Update the progress bar
            updateSeekBar();

            // Bring the playlist of the audio service and the one shown here together.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service whose list is missing or empty simply takes this playlist.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // When both hold the same playlist, this activity adopts the service's
                    // instance, so the current index and player state read here are the service's.
                    // A different playlist is replaced only when the service is not Preparing,
                    // Playing or Paused, so another podcast that is playing keeps playing.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // use the audio service's copy of the same playlist
                        playlist = audioServicePlaylist;
                    } else if ((audioServicePlaylist.playerState != AudioService.PlayerState.Preparing) &&
                            (audioServicePlaylist.playerState != AudioService.PlayerState.Playing) &&
                            (audioServicePlaylist.playerState != AudioService.PlayerState.Paused)) {
                        // Not playing - just load the list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The goto and download items depend on the service, so the menu is rebuilt now
                // that the service has arrived.
                supportInvalidateOptionsMenu();

                // If the shown track is paused, let its time blink.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.getState() == AudioService.PlayerState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist here, the service's list is adopted only when it is not empty
                // and the player type is 2. Its className must also equal this class's name, or
                // this class's name must contain its classNameKey. The service's current track is
                // then shown.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0)) {
                    if (audioService.playerType == 2) {
                        String classNameString = Podcast35200_Episode.this.getClass().getName();

                        if (classNameString.equals(audioServicePlaylist.className) ||
                                (classNameString).contains(audioServicePlaylist.classNameKey)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Android calls this only when the connection is lost unexpectedly, not after
        // unbindService; onStop clears the same fields itself.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Once bound, the cache is told to use audio_cache.dat as its current file and to merge
     * Podcast35200_cache.dat. It then draws the shown item's status and, unless that item is the
     * service's current track, its saved position. onStart repeats the load when the service is
     * still bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Restore the cache
                audioCacheService.setCurrentFile("audio_cache.dat");
                // The LOADED broadcasts for these two names are the ones AudioCacheServiceReceiver
                // acts on.
                audioCacheService.loadAndMerge("Podcast35200_cache.dat");

                if (playlist != null) {
                    boolean currentPlaying = false;
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateStatus(item.uri);

                        currentPlaying = ((audioService != null) &&
                                (playlist.isSameAs(audioService.getPlaylist())) &&
                                (audioService.trackIndex == trackIndex));

                        if (!currentPlaying) {
                            // The audio service updates the progress of the playing track;
                            // for any other track the cache has the saved progress.
                            restoreSavedProgress(item.uri);
                        }
                    }

                    // The menus are refreshed against the freshly loaded cache.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Looks the bar up again on each call. When the service is prepared on the shown track, the
     * bar takes the service's duration and position, and a one-second update loop starts if audio
     * is playing. Otherwise the bar shows the cache's saved position. The method then installs the
     * drag listener and sets the play or pause button. Without a bar or a service nothing happens.
     */
    private void updateSeekBar() {
        // Check the progress bar against the current position
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean playingCurrentFile = (((playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist())) &&
                    (audioService.trackIndex == trackIndex));

            if (audioService.isPrepared() && playingCurrentFile) {
                // getDuration and getPosition share the bar's millisecond unit. They replace the
                // maximum that showTrack set from the item's duration in seconds.
                seekBar.setMax(audioService.getDuration());

                int seekPosition = audioService.getPosition();

                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                // A duration of 0 or less shows 0:00.
                setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // callback every second to update UI
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                // When the player is not prepared or holds another track, the cache's saved
                // position is used.
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                int seekPosition = 0;

                if ((audioCacheService != null) && (item != null)) {
                    seekPosition = audioCacheService.getProgress(item.uri);

                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Each call installs a new listener in place of any earlier one. A drag by the user
            // seeks the service only when it holds this track, but the position is saved in the
            // cache either way, so a later play starts there through SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        // The user moved the thumb of the progress bar
                        boolean playingCurrentFile = (((playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist())) &&
                                (audioService.trackIndex == trackIndex));

                        if (playingCurrentFile) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(FormatUtils.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            playingCurrentFile = (((playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist())) &&
                    (audioService.trackIndex == trackIndex));

            // Pause shows only while audio plays and the playing track is this one.
            updateControlButtons(audioService.isPlaying() && playingCurrentFile);
        }
    }

    /**
     * Runs on the main thread through the bar's postDelayed. It moves the bar only for the
     * service's current track, and it reposts itself each second only while audio plays, so a
     * pause ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameList = (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist());
                boolean sameTrack = sameList && (audioService.trackIndex == trackIndex);
                // Only the track the audio service plays takes its position from the service.
                if (sameTrack) {
                    final int seekPosition = audioService.getPosition();

                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Check back again shortly
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    private void startAndBindAudio(Intent intent) {
        // startService keeps the service running after this activity unbinds, so playback outlives
        // the screen.
        startService(intent);

        // When the service is already connected, no connection callback will follow, so the bar is
        // refreshed here instead.
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Each run of the runnable flips the elapsed-time view between visible and invisible, which
     * makes the paused time blink. A run does nothing until that view has been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // stop the blinking and leave the current time visible
    private void stopBlink() {
        if ((blinkTask != null) && (timeCurrentText != null)) {
            blinkTask.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer. The Paused handlers call it, and stopBlink leaves the text visible
     * afterwards.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Maps the service's state onto the controls. Playing syncs the bar, stops the blink and shows
     * STREAMING or PLAYING unless the cache has a more specific state. Paused blinks and shows
     * PAUSED, and Stopped resets the bar. Preparing shows buffering for a downloadable item not
     * yet in the cache.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();

            updateControlButtons(playing);

            AudioService.PlayerState state = audioService.getState();

            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopBlink();
                showStatus(resolveCacheState(getCurrentFile(), audioService.isStreaming() ?
                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlayerState.Paused) {
                startBlink();
                showStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlink();
                showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlayerState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if ((item != null) && item.isDownloadable()) {
                        // Preparing from a file already in the cache is not shown as buffering.
                        if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    // ===== Broadcast receivers =====
    // Listen for messages from the Audio Service indicating changes in playback state.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the five audio actions registered in onStart. LocalBroadcastManager delivers
            // them through the main looper, so the views can be touched directly.
            String action = intent.getAction();

            if ("com.garlenix.yassenmichary.broadcast.STATE_CHANGED".equals(action)) {
                // update the controls for the new player state
                String stateName = intent.getStringExtra("com.garlenix.yassenmichary.extra.STATE");
                int playerType = intent.getIntExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.garlenix.yassenmichary.extra.CURRENT_ITEM");

                // The state applies only when it comes from player type 2, the playlist's current
                // index is the shown one, and the item it names is the one at that index. Any
                // other state broadcast resets the bar, shows the play button and stops the blink,
                // so this screen turns idle when another episode's state changes.
                if ((playerType == 2) && (playlist != null) &&
                        (audioItem != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {
                    // stateName must be the name of a PlayerState constant; valueOf throws for any
                    // other value.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    boolean playing = (state == AudioService.PlayerState.Playing);

                    updateControlButtons(playing);

                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        showStatus(resolveCacheState(getCurrentFile(), ((audioService != null) &&
                                audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlink();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlink();
                        showStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null) {
                                if (item.isDownloadable()) {
                                    if ((audioCacheService == null) ||
                                            !audioCacheService.isDownloaded(item.uri)) {
                                        showStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        // Preparing returns here, so only Playing, Paused and Stopped reach the
                        // goto refresh below.
                        return;
                    } else {
                        return;
                    }

                    state = AudioService.PlayerState.valueOf(stateName);

                    // Only a Playing state refreshes the goto item.
                    if (state == AudioService.PlayerState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updateControlButtons(false);
                    stopBlink();
                }
            } else if ("com.garlenix.yassenmichary.broadcast.POSITION_CHANGED".equals(action)) {
                // update the progress bar
                String file = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILE");

                // Positions arrive in milliseconds and are mirrored into the cache, so the saved
                // position stays current while the track plays.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.garlenix.yassenmichary.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.garlenix.yassenmichary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.garlenix.yassenmichary.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", -1);

                // The screen redraws only for a different index, and showTrack ignores an index
                // that yields no item.
                if (newTrackIndex != trackIndex) {
                    // If the new track is different from the track being displayed, update the UI.
                    showTrack(newTrackIndex);
                }
            } else if ("com.garlenix.yassenmichary.broadcast.ERROR".equals(action) && (audioService != null)) {
                // An error from the service shows as ERROR only while the service is bound, and
                // the text stays until another status replaces it.
                showStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    // Listen for messages from the FileDownloader Service indicating changes in download status.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download messages are matched to the shown episode by their FROM_URI extra, and
            // messages for other files are ignored.
            String action = intent.getAction();

            if ("com.garlenix.yassenmichary.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update the download status progress bar
                String fileName = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");

                if ((fileName != null) && (fileName.length() > 0) &&
                        fileName.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.garlenix.yassenmichary.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garlenix.yassenmichary.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows both byte counts and the bar fills by
                    // kilobytes, because ProgressBar takes int values while the byte counts are
                    // long. The bar hides once both counts come out as the same number of
                    // kilobytes.
                    if (totalBytes > 0) {
                        showStatusText(FormatUtils.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressKiloBytes = FormatUtils.toKilobytes(progressBytes);
                        int totalKiloBytes = FormatUtils.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKiloBytes);
                            downloadProgress.setProgress(progressKiloBytes);
                            downloadProgress.setVisibility((progressKiloBytes < totalKiloBytes) ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        // A total of 0 means the size is unknown, so only the bytes received so
                        // far are shown and the bar stays as it is.
                        showStatusText(FormatUtils.formatSize(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Progress can move the file from QUEUED to DOWNLOADING, which changes which
                    // download items should show.
                    updateMenuItems();
                }
            } else if ("com.garlenix.yassenmichary.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // mark the file as cancelled
                String uri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");

                // A cancelled download shows CANCELLED and hides the bar. The menus then offer the
                // download again, since canDownload accepts CANCELLED.
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.garlenix.yassenmichary.FileDownloader.broadcast.ERROR".equals(action)) {
                // flag the error and hide the progress bar
                String uri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra(
                            "com.garlenix.yassenmichary.extra.ERROR_MESSAGE");

                    // A message from the downloader is shown in the error_message format; without
                    // one, the ERROR display name is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Listen for messages from the AudioCache Service indicating changes in cache status.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache messages name the file in different extras. FROM_URI is used for downloading,
            // downloaded, already in cache and deleted; FILENAME for loaded and cancelled; and
            // FILE for error and status changes.
            String action = intent.getAction();

            if ("com.garlenix.yassenmichary.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");

                if (fileName != null) {
                    // Only the loads of the two cache files this activity asks for refresh the
                    // menus.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast35200_cache.dat")) {

                        updateMenuItems();
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // update the display of the current file's status
                String fromUri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (fromUri.equals(getCurrentFile()))) {
                    updateMenuItems();
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.garlenix.yassenmichary.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // update the display of the current file's status
                String fromUri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (fromUri.equals(getCurrentFile()))) {
                    // A finished or already cached file hides the bar and shows DOWNLOADED, then
                    // stores that status in the cache. When the audio service is bound, its
                    // position is stored as well, and -1 marks that no position is known.
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);

                    if ((audioCacheService != null) && (playlist != null)) {
                        int progress = -1;

                        if (audioService != null) {
                            progress = audioService.getPosition();
                        }

                        if (progress != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, progress,
                                    CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.DELETED".equals(action)) {
                // update the display of the current file's status
                String fromUri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (fromUri.equals(getCurrentFile()))) {
                    // The deleted notice stays for 4500 ms. The runnable then shows PLAYING or
                    // PAUSED from the service, or else the cache's state, and refreshes the menus
                    // so that delete disappears.
                    showStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // After a while, show the playback state again, or else the
                                // state from the cache.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            showStatus(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else if (audioCacheService != null) {
                                    showStatus(audioCacheService.getStatus(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast35200_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).
                            show();
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.CANCELLED".equals(action)) {
                // mark the file as cancelled
                String uri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILENAME");

                // The cache names a cancelled file in FILENAME, while the downloader uses
                // FROM_URI.
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.ERROR".equals(action)) {
                // flag the error
                String uri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILE");

                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.garlenix.yassenmichary.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.garlenix.yassenmichary.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // update the display of the current file's status
                String fromUri = intent.getStringExtra("com.garlenix.yassenmichary.extra.FILE");

                // Like ERROR, this one names the file in the FILE extra, not FROM_URI.
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    String statusValue = intent.getStringExtra("com.garlenix.yassenmichary.extra.STATUS");

                    if (statusValue != null) {
                        // The STATUS extra must be the name of a CacheState constant; valueOf
                        // throws for any other value.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);

                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Built for the play button, the pause button and the buttons view that onCreate registers.
     * Items use the fixed ids 11 to 19 that onContextItemSelected handles, and without a cache
     * service or playlist only the header is set. A downloadable episode not yet cached gets
     * download, cancel, stream, pause and stop entries according to its state. Otherwise play,
     * pause and stop follow the service's state. Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);

            if ((item != null) && item.isDownloadable() &&
                    !audioCacheService.isDownloaded(getCurrentFile())) {
                // The download entries need the static flag and a state that canDownload accepts.
                // Cancel covers queued downloads as well as running ones.
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused
                String file = getCurrentFile();
                boolean canStream = false;

                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(file);

                    // Example: a file in state NONE, QUEUED or CANCELLED can be streamed, while
                    // one that is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED cannot.
                    canStream = (state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED);
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // We're just getting started.
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the bar has moved past zero.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any file the cache holds, whichever branch ran above.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    // ====== Menu ======

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each handled case returns true so the menu treats the item as consumed; unknown ids go
        // to the superclass.
        switch (item.getItemId()) {
            // When the cache service is not bound, the request goes to it as a started DOWNLOAD
            // intent carrying AUTOPLAY and the pending play intent, so the entry works before the
            // binding completes.
            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Ask the downloader service to fire off the play intent if the
                        // download succeeds.
                        int playRequestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast35200.buildPendingPlayIntent(this, playlist,
                                trackIndex, audioItem.title, playRequestCode);

                        if (audioCacheService != null) {
                            audioCacheService.downloadWithIntent(getCurrentFile(), false, true,
                                    playIntent);
                        } else {
                            Intent intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", true);
                            intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            // A plain download starts without autoplay, either by a direct call or by the same
            // DOWNLOAD intent with AUTOPLAY set to false.
            case 12:    // Explicitly, just download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            // Cancelling needs the bound service; without it the entry does nothing.
            case 13:    // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;
            case 14:    // Explicitly stream with no downloads
                playWithMode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:    // Play using the default mode as configured in app options
                playWithMode(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:    // Pause playback
                if (isCurrentPlaying()) {
                    pausePlayback();
                }

                return true;
            // Stop goes to the service as a STOP intent and applies whenever the service holds
            // this playlist, whichever track it is on.
            case 17:    // stop playback
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.garlenix.yassenmichary.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item, which is the track the service is on. The bar is reset only if that
            // track is also the shown one.
            case 18:    // rewind
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case 19:    // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Keeps references to the option items so that updateMenuItems and updateGotoItem can change
     * them later. The share item is removed unless sharing is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs on every rebuild and sets all visibilities from scratch. Goto needs the service on this
     * playlist at a known index other than the shown one. Download, cancel and delete also need
     * downloadEnabled, a cache service and a playlist, and are hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(playingSamePlaylist && (currentTrack != -1) &&
                        (currentTrack != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = ((item != null) && item.isDownloadable() &&
                    !audioCacheService.isDownloaded(fileName));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fileName));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isDownloadable() &&
                        audioCacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that act directly return true. Share and preferences only build an intent and break
     * out to the startActivity call at the end, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
            // Shows the playlist's current track. With no playlist or no current index, a toast
            // says which of the two is missing.
            case R.id.goto_current_track:

                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                }

                Toast.makeText(this,
                        ((playlist != null) ? R.string.no_current_track : R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();

                return true;
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.garlenix.yassenmichary.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);

                    startService(intent);
                }

                return true;
            // Builds the shared text from the title, then the author, category and date that are
            // present in parentheses, then the URI. Example: with title T, category C, a parsable
            // date D and no author, the text is "T (C, D) uri". A date that does not parse is left
            // out, and the result is passed into the listening_to string.
            case R.id.share:
                String shareText = "";
                String name = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        name = audioItem.title;
                        String author = audioItem.artist;
                        String category = audioItem.genre;
                        String date = audioItem.published;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasCategory = (category != null && category.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasAuthor || hasCategory || hasDate) {
                            name += " (";

                            if (hasAuthor) {
                                name += author;

                                if (hasCategory) {
                                    name += (", " + category);
                                }

                                if (hasDate) {
                                    Date publishedDate = DateParser.parse(date);

                                    if (publishedDate != null) {
                                        name += (", " + DateUtils.formatDateTime(this,
                                                publishedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasCategory) {
                                name += category;

                                if (hasDate) {
                                    Date publishedDate = DateParser.parse(date);

                                    if (publishedDate != null) {
                                        name += (", " + DateUtils.formatDateTime(this,
                                                publishedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasDate) {
                                Date publishedDate = DateParser.parse(date);

                                if (publishedDate != null) {
                                    name += DateUtils.formatDateTime(this, publishedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            name += ")";
                        }

                        shareText = name + " " + audioItem.uri;
                    }

                    name = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));

                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // ====== Activity overrides ======

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The shown index is saved under the key Track. onCreate reads it back, and onStart
        // redraws it once the playlist is loaded.
        super.onSaveInstanceState(bundle);

        // What track is showing
        bundle.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Supplies the base layout; onCreate later inflates the episode controls into its stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * The same array is the first one onCreate searches for this podcast's index.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35200_activity_title);
    }

    /**
     * Stops the blink timer before destruction so that no tick touches the views afterwards.
     */
    @Override
    public void onDestroy() {
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * The controls are inflated into the stub before the buttons are looked up, so the listeners
     * and context menus attach to the inflated views. The method then finds the podcast's index,
     * restores the saved track index, loads the ad, routes the volume keys to the music stream and
     * applies the toolbar colors from the theme.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35200_activity_title);

        // Inflate the music controls section.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated layout keeps its own id instead of taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // find the podcast's index in the activity class arrays
        if (activityIndex == -1) {
            // Array entries are class names without the package, so each one gets the package
            // prefix before the comparison. The first array is searched before the second, and
            // activityIndex is the position within whichever array matched.
            String className = "com.garlenix.yassenmichary.Podcast35200";
            int[] classArrayIds = { R.array.activity_000_classes,
                    R.array.hidden_activity_classes };

            for (int resID: classArrayIds) {
                boolean found = false;
                String[] classNames = getResources().getStringArray(resID);
                String packagePrefix = getPackageName() + ".";

                for (int index = 0; index < classNames.length; index++) {
                    String entryClassName = packagePrefix + classNames[index];

                    if (className.equals(entryClassName)) {
                        activityIndex = index;
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }
        }

        // Only the index is restored here. onStart loads the playlist when it is missing and
        // redraws the episode.
        if (bundle != null) {
            // restore the track being shown
            trackIndex = bundle.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();

            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast35200_PlaylistManager.getLoadedPlaylist();

                showTrack(intentTrackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    /**
     * A title color of -1 means the swatch has none, so the backgrounds stay unchanged. The body
     * color is passed on, and there -1 again selects the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            // Fill in the background behind the toolbar as well
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyColor);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every return to the screen. It loads the playlist if missing, redraws the saved or
     * requested episode, reads the play mode, binds both services, registers the three receivers
     * and syncs the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast35200_PlaylistManager.getLoadedPlaylist();
        }

        // Show the saved track, or else the one from the intent.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; playWithMode starts it through
        // startAndBindAudio when playback begins.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.garlenix.yassenmichary.audio.action.START", null, getApplicationContext(),
                    AudioService.class);

            // explicitly say that it's a podcast
            intent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and BIND_WAIVE_PRIORITY keeps this binding
        // from raising its process priority.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // Start and bind to the cache service
            Intent intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast35200_cache.dat");
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlenix.yassenmichary.broadcast.STATE_CHANGED");

            filter.addAction("com.garlenix.yassenmichary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlenix.yassenmichary.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlenix.yassenmichary.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlenix.yassenmichary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlenix.yassenmichary.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.garlenix.yassenmichary.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garlenix.yassenmichary.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garlenix.yassenmichary.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlenix.yassenmichary.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.LOADED");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.DELETED");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garlenix.yassenmichary.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Does nothing until the audio service is bound; onServiceConnected calls the same method
        // again.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces the stored intent so that later getIntent calls see the new one. It takes the
     * playlist manager's loaded playlist when there is one, and shows the requested track if the
     * intent names one.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);

            Playlist newPlaylist = Podcast35200_PlaylistManager.getLoadedPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Saves the cache if it changed while the reference is still held, then unbinds both services,
     * unregisters the three receivers and forgets the status and seek bar views. All flags are
     * cleared so that onStart binds and registers afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveIfChanged(this, audioCacheService);

        if (audioConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Loads the ad again into the same layout when the base activity signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
