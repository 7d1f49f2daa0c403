/*
 * Runs a single MediaPlayer over one playlist at a time, driven by action intents in
 * onStartCommand and by direct calls from bound screens. A PLAY for a playlist it does not hold
 * waits in pendingPlay while a playlist manager loads it; the manager's static callbacks post the
 * list to the main thread, where takePlaylist completes the PLAY. startTrack prepares a track
 * asynchronously, onPrepared starts it and onCompletion moves through the playlist. Every state
 * change goes through setState, which mirrors the state into the playlist, broadcasts it and
 * starts or stops the once-a-second position tick.
 */
package com.garlenix.yassenmichary;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, downloaded files and http
 * addresses. Screens bind for the instance and send the transport actions with startService; every
 * change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.garlenix.yassenmichary.audio.action.";
    private static final String BROADCAST = "com.garlenix.yassenmichary.broadcast.";
    private static final String EXTRA = "com.garlenix.yassenmichary.extra.";

    /** The running instance, reached by the playlist managers' static hooks (main thread only). */
    private static AudioService instance;

    /** Index in the playlist of the track last started, -1 before the first (a stop keeps it). */
    public int trackIndex = -1;
    /** The kind of screen that started playback (0 audio list, 2 podcast). */
    public int playerType;
    /**
     * Changed only through setState, so the playlist's copy and the broadcasts stay in step with
     * it.
     */
    private PlayerState state = PlayerState.Stopped;

    /**
     * Bound to the main looper, so the position tick runs on the main thread like the rest of the
     * service's work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    /**
     * True when the current source is an http(s) address, false for assets and downloaded files.
     */
    private boolean streaming;
    /**
     * resumeOnFocusGain is set only by a passing focus loss while autoResume is on, and cleared by
     * a user pause, each prepare and each focus gain.
     */
    private boolean autoResume;
    private boolean resumeOnFocusGain;
    private boolean progressEnabled;
    /**
     * Position in ms to seek to once the player is prepared; 0 means from the start.
     */
    private int seekOnPrepare;
    /** A PLAY request waiting for its playlist to be loaded by a playlist manager. */
    private Intent pendingPlay;
    private BroadcastReceiver managerReceiver;

    /**
     * Re-posts itself every second while playing and ends once the state leaves Playing; setState
     * removes pending ticks first, so only one chain runs.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (progressEnabled) {
                    broadcastPosition(player.getCurrentPosition());
                }
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * onStartCommand compares against these strings; e.g. PLAY is
     * com.garlenix.yassenmichary.audio.action.PLAY.
     */
    public String getActionPlay() {
        return ACTION + "PLAY";
    }

    public String getActionPause() {
        return ACTION + "PAUSE";
    }

    public String getActionStop() {
        return ACTION + "STOP";
    }

    public String getActionNext() {
        return ACTION + "NEXT";
    }

    public String getActionPrevious() {
        return ACTION + "PREVIOUS";
    }

    /** Called on the manager's worker thread after a playlist was read from storage. */
    static void onPlaylistLoaded(Playlist loaded) {
        postPlaylist(loaded, true);
    }

    /** Called on the manager's worker thread after a playlist was expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        postPlaylist(expanded, false);
    }

    /**
     * A new main-looper Handler is made because this is static and called on a worker thread; a
     * list arriving after the service is destroyed (instance null) is dropped.
     */
    private static void postPlaylist(final Playlist list, final boolean loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && list != null) {
                    instance.takePlaylist(list, loaded);
                }
            }
        });
    }

    /**
     * A loaded list completes a PLAY waiting for it. Otherwise a new instance of the list being
     * played replaces it, keeping the current track and state.
     */
    private void takePlaylist(Playlist list, boolean loaded) {
        // Completing the PLAY needs a loaded, not expanded, list whose id matches the one the
        // waiting PLAY asked for; handlePlay then sees equal ids and plays instead of requesting
        // again.
        if (loaded && pendingPlay != null && list.id != null && list.id.equals(pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
            final Intent play = pendingPlay;
            pendingPlay = null;
            playlist = list;
            handlePlay(play);
        } else if (list.isSameAs(playlist)) {
            final int index = list.indexOf(currentItem);
            // When the current item is not in the new list, the list keeps its own current index
            // and trackIndex is unchanged.
            if (index != -1) {
                list.setCurrentIndex(index);
                trackIndex = index;
            }
            list.playerState = state;
            playlist = list;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Set after broadcastManager and audioManager exist, so a posted playlist never finds them
        // null.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlists posted from now on are ignored.
        instance = null;
        handler.removeCallbacks(progressTick);
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        final String action = intent != null ? intent.getAction() : null;
        if (getActionPlay().equals(action)) {
            handlePlay(intent);
        } else if (getActionPause().equals(action)) {
            resumeOnFocusGain = false;
            pause();
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionNext().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            startTrack(playlist.getCurrentIndex(), 0);
        } else if (getActionPrevious().equals(action) && playlist != null) {
            playlist.previous();
            startTrack(playlist.getCurrentIndex(), 0);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // A missing PLAYER_TYPE extra keeps the previous type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // A load is requested only when the intent names both an id and a load intent and the held
        // playlist has a different id or none; otherwise play goes on from what is held.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, loadIntent);
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // No TRACK_INDEX means the playlist's current track, or the first one when the current
        // index is negative; e.g. current -1 gives 0.
        if (index == -1 && playlist != null) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // The same item already loaded is resumed, not restarted; resume acts only while Paused,
        // so a PLAY during Preparing or Playing changes nothing.
        if (player != null && state != PlayerState.Stopped && currentItem.isSameAs(item)) {
            resume();
        } else {
            startTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
        }
    }

    /**
     * Sends the manager's load intent; the PLAY runs again once onPlaylistLoaded brings that list.
     * The manager's NOT_LOADED or ERROR broadcast drops it.
     */
    private void requestPlaylist(Intent play, PendingIntent loadIntent) {
        // A newer request replaces an older waiting one, so only the last PLAY runs.
        pendingPlay = play;
        broadcastText(play.getStringExtra(EXTRA + "TITLE"));
        final String prefix = play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            // One receiver at a time: an earlier one is unregistered before a filter for this
            // manager's prefix is registered.
            if (managerReceiver != null) {
                broadcastManager.unregisterReceiver(managerReceiver);
            }
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any NOT_LOADED or ERROR from that manager drops the waiting PLAY, whichever
                    // list it concerned; the receiver stays registered until replaced or
                    // onDestroy.
                    if (pendingPlay != null) {
                        pendingPlay = null;
                        sendError(getString(R.string.error_no_playlist));
                    }
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            // If the PendingIntent was cancelled, the wait is dropped and the error goes out at
            // once.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
            sendError(getString(R.string.error_no_playlist));
        }
    }

    /** Prepares the track at index; an index with no item stops playback. */
    private void startTrack(int index, int seekTo) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The previous player is released before a new one is made, so only one MediaPlayer exists
        // at a time.
        releasePlayer();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        seekOnPrepare = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Listeners get Preparing, then TRACK_CHANGED with the index, then the title, all before
        // the source opens; a failure afterwards is reported by fail as Stopped plus an error.
        setState(PlayerState.Preparing);
        final Intent changed = new Intent(BROADCAST + "TRACK_CHANGED");
        changed.putExtra(EXTRA + "TRACK_INDEX", index);
        send(changed);
        broadcastText(item.title);
        try {
            if (item.isAsset()) {
                final String folder = playlist.audioFolder;
                // Asset paths are relative to the playlist's audioFolder when it is set; e.g.
                // folder music and uri a.mp3 open music/a.mp3, while a null or empty folder opens
                // a.mp3.
                final AssetFileDescriptor descriptor = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource has returned.
                descriptor.close();
                streaming = false;
            } else {
                // A downloaded copy in the shared cache is played instead of the address.
                final AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
                final String source = cache != null && cache.isDownloaded(item.uri) ? cache.getFilePath(item.uri) : item.uri;
                // A downloaded copy gives a file path, so streaming is false even for a web item.
                streaming = source.startsWith("http://") || source.startsWith("https://");
                player.setDataSource(source);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek comes before start, so playback begins at the saved or requested position.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        resumeOnFocusGain = false;
        // Focus for music is requested on every prepared track; resume requests it again.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Moves on as the playlist's repeat and shuffle modes say; index -1 (end, repeat off) stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceType.AUTOMATIC);
        }
        // With no playlist, -1 is passed and startTrack, finding no item, stops the service.
        startTrack(playlist != null ? playlist.getCurrentIndex() : -1, 0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /** Another app took the audio: pause, and with auto resume on, play again when it is back. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeOnFocusGain) {
                resume();
            }
            resumeOnFocusGain = false;
        } else if (isPlaying()) {
            pause();
            // AUDIOFOCUS_LOSS is permanent, so only a passing loss (such as LOSS_TRANSIENT or
            // CAN_DUCK) with autoResume on arms the resume.
            resumeOnFocusGain = autoResume && focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void pause() {
        // Pause applies only while Playing; from Preparing or Stopped nothing happens.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        // stopSelf ends a started service; bound screens keep it alive until they unbind.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlayerState.Stopped);
        // The now-playing text is cleared by broadcasting an empty string.
        broadcastText("");
        stopSelf();
    }

    /** The track could not be prepared or played: stop and report it. */
    private void fail() {
        // Unlike stop, fail leaves the service running and keeps currentItem, whose title goes
        // into the error message.
        releasePlayer();
        setState(PlayerState.Stopped);
        sendError(getString(R.string.error_playing_track, currentItem.title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so its playerState matches the service; takePlaylist
            // copies it the same way when swapping lists.
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // Each state broadcast carries the player type and the current item, which is
        // AudioItem.empty() before the first track.
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        send(intent);
        // Pending ticks are always removed and a new chain starts only for Playing, so there is
        // never more than one.
        handler.removeCallbacks(progressTick);
        if (newState == PlayerState.Playing) {
            handler.post(progressTick);
        }
    }

    private void broadcastPosition(int position) {
        final Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        // FILE carries the uri, so receivers can tell which track the position belongs to.
        intent.putExtra(EXTRA + "FILE", currentItem.uri);
        send(intent);
    }

    private void broadcastText(String text) {
        final Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void sendError(String message) {
        final Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The DEFAULT category is added to every broadcast, so a receiver's filter must include it
        // to match.
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item being played, or AudioItem.empty() before the first track. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        // Both checks need an active player; while stopped both are false whatever streaming last
        // held.
        return isActive() && streaming;
    }

    /** The current track plays from a file on the device (asset, local or downloaded file). */
    public boolean isPlayingFromFile() {
        return isActive() && !streaming;
    }

    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public PlayerState getState() {
        return state;
    }

    /** Length of the current track in ms, 0 until it is prepared. */
    public int getDuration() {
        // Preparing and Stopped both give 0, since no prepared player is asked.
        return isPrepared() ? player.getDuration() : 0;
    }

    /** Position in the current track in ms, -1 until it is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** While the track is still preparing, the position is applied once it is ready. */
    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // A seek while prepared is broadcast at once, without waiting for the next tick.
            broadcastPosition(millis);
        } else {
            // Before preparation the value replaces seekOnPrepare; startTrack sets it again, so a
            // seek while Stopped is lost at the next track.
            seekOnPrepare = millis;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are reported, SEQUENTIAL here and OFF below, and
        // setRepeatMode then does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** When true, playback paused by a passing audio focus loss starts again once focus returns. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** When true, the position is broadcast (POSITION_CHANGED) every second while playing. */
    public void setProgressEnabled(boolean enabled) {
        progressEnabled = enabled;
    }

    /** The current track's title, or the no-track text while stopped. */
    public String getTrackTitle() {
        // A null title while active also falls back to the no-track text.
        return isActive() && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }
}
