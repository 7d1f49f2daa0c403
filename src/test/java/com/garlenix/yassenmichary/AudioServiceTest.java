/*
 * Tests Audio143688's repeat, menu and auto-play handling, its playlist manager service and the
 * AudioService broadcasts the screens read. open() builds the screen and runs AppHost; play() taps
 * a row and awaitTrack() waits on real time, while endTrack() advances the looper clock past a
 * track's end. record() registers a receiver that turns each matching local broadcast into one
 * line of text, so a test can compare a whole sequence with a list.
 */
package com.garlenix.yassenmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Audio143688's repeat, menu and auto-play jobs, its playlist manager and AudioService's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action prefix of the playlist manager; its extras use the shorter prefix below.
     */
    private static final String PM = "com.garlenix.yassenmichary.Audio143688.PlaylistManager.";
    private static final String PM_EXTRA = "com.garlenix.yassenmichary.PlaylistManager.extra.";
    private static final String EXTRA = "com.garlenix.yassenmichary.extra.";
    private final AppHost host = new AppHost();
    private Audio143688 screen;

    private Audio143688 open(Intent intent) {
        screen = Robolectric.buildActivity(Audio143688.class, intent).setup().get();
        host.run();
        return screen;
    }

    private Audio143688 open() {
        return open(StartTest.launcher(Audio143688.class));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private void play(int row) {
        rows().getChildAt(row).performClick();
        awaitTrack(row);
    }

    private void awaitTrack(int row) {
        host.await("track " + row, () -> service().isPlaying() && service().trackIndex == row);
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /** Lets the playing 2 s track run out. */
    private void endTrack() {
        // 2100 ms on the looper clock runs past the 2000 ms that every simulated source lasts;
        // host.run() then delivers what the end of the track started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.run();
    }

    /** Every local broadcast of these actions, in order, as "ACTION EXTRA=value ..." (an AudioItem by its title). */
    private List<String> record(String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the action's last dot is kept.
                StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // Sorted keys make each line independent of the bundle's order, and the shared
                // extra prefix is cut from each key, giving for example STATE=Playing.
                for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                    Object value = intent.getExtras().get(key);
                    line.append(' ').append(key.substring(EXTRA.length())).append('=')
                            .append(value instanceof AudioItem ? ((AudioItem) value).title : value);
                }
                seen.add(line.toString());
            }
        }, filter);
        return seen;
    }

    private void assertIcon(int drawable, boolean accent) {
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(drawable, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // An accented indicator has the same color filter as the play button; an unaccented one
        // has a different one.
        assertEquals(accent, ((ImageView) screen.findViewById(R.id.play)).getColorFilter().equals(repeat.getColorFilter()));
    }

    @Test
    public void repeatCyclesOffOneTrackAllTracksAndTheServiceFollowsItAtTheEndOfATrack() {
        open();
        assertIcon(R.drawable.ic_repeat_black_24dp, false);
        play(2);
        // With repeat off, the last track ending stops playback and clears the title.
        endTrack();
        assertTrue(service().isStopped());
        assertEquals("No track", title());

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertIcon(R.drawable.ic_repeat_one_black_24dp, true);
        play(2);
        endTrack();
        // Repeating one track restarts track 2, so it plays again with the position back under a
        // second.
        assertTrue(service().isPlaying() && service().trackIndex == 2 && service().getPosition() < 1000);

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertIcon(R.drawable.ic_repeat_black_24dp, true);
        // Repeating all tracks wraps from the last track, 2, to the first.
        endTrack();
        awaitTrack(0);
        assertEquals("Low tone", title());

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertIcon(R.drawable.ic_repeat_black_24dp, false);
        // The menu sets one-track repeat directly, and the service takes the same mode.
        menu(R.id.repeat_mode_single);
        assertIcon(R.drawable.ic_repeat_one_black_24dp, true);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // A second screen reads the mode back: the icon and the checked menu item.
        open();
        assertIcon(R.drawable.ic_repeat_one_black_24dp, true);
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void gotoCurrentTrackScrollsToThePlayingRow() {
        // The h300dp qualifier makes the screen short enough that only row 0 is in view until the
        // list scrolls.
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        // Resetting lets the final check prove that jumping to a playing track shows no toast.
        ShadowToast.reset();
        open(StartTest.launcher(Audio143688.class).putExtra("AutoPlayTrack", 2));
        awaitTrack(2);
        LinearLayoutManager layout = (LinearLayoutManager) rows().getLayoutManager();
        assertEquals(0, layout.findLastVisibleItemPosition());
        menu(R.id.goto_current_track);
        assertEquals(2, layout.findLastVisibleItemPosition());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatPlaysOrTheListsCurrentTrack() {
        open();
        play(1);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Middle tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        // After stop, share still names the list's current track.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Middle tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        open(StartTest.launcher(Audio143688.class).putExtra("AutoPlayTrack", 2));
        awaitTrack(2);
        assertEquals("High tone", title());
        assertEquals("tone3.wav", service().getCurrentItem().uri);
    }

    private void send(String action, String fileName, long maxAge) {
        // Builds the intent as an outside caller would, with FILENAME and MAX_AGE_MILLISECS extras
        // under the manager's prefix.
        host.app.startService(new Intent(PM + "action." + action, null, host.app, Audio143688_PlaylistManager.class)
                .putExtra(PM_EXTRA + "FILENAME", fileName).putExtra(PM_EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /** LOAD (fresh, stale, missing), EXPAND with save, SAVE and CANCEL sent as a caller sends them. */
    @Test
    public void playlistManagerLoadsExpandsSavesAndCancelsAndTheScreenHearsEachBroadcast() throws Exception {
        // The screen is open first, so its own receiver also hears every broadcast and reacts with
        // saves and expands.
        open();
        List<Intent> sent = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PM + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status in the manager's preferences, or the one the broadcast carries
                String status = intent.getStringExtra(PM_EXTRA + "STATUS");
                // EXPANDED is recorded without a status; any other broadcast lacking STATUS takes
                // the one in the manager's preferences when it arrives.
                if (status == null && !intent.getAction().endsWith("EXPANDED"))
                    status = Audio143688_PlaylistManager.readStatus(host.app).name();
                sent.add(intent);
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        broadcasts.registerReceiver(recorder, filter);

        // SAVE: a list of two of the tracks
        Playlist two = new Playlist.PlaylistExpander(host.app).fromResources(host.app, R.array.Audio143688_track_files,
                R.array.Audio143688_track_titles, R.array.Audio143688_track_descriptions, R.array.Audio143688_track_types).build();
        two.id = "Audio143688/playlist_0";
        // Dropping the first of the three tracks leaves two, starting with Middle tone.
        two.items.remove(0);
        Audio143688_PlaylistManager.setCurrentPlaylist(two);
        send("SAVE", "saved.json", 0);
        host.await("saved", () -> seen.size() == 1);
        // LOAD, fresh: the screen shows the loaded list and saves it as its own
        host.app.startService(Audio143688_PlaylistManager.createLoadIntent(host.app, "saved.json"));
        // LOAD of a fresh file yields LOADED and then the screen's own SAVE, three broadcasts in
        // all.
        host.await("loaded", () -> seen.size() == 3);
        assertEquals("Middle tone", ((TextView) rows().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(2, rows().getChildCount());
        // LOAD, stale (saved long ago, one day at most): the screen expands its four arrays, saved after
        File file = new File(host.app.getFilesDir(), "saved.json");
        // Rewriting the saved timestamp to 1 dates the file far beyond the one-day limit of
        // 86400000 ms passed next, so LOAD finds it STALE.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1"));
        send("LOAD", "saved.json", 86400000L);
        // NOT_LOADED, then the screen's EXPAND of its arrays and the SAVE after it, bring the
        // count to six.
        host.await("stale", () -> seen.size() == 6);
        assertEquals(3, rows().getChildCount());
        // LOAD, missing
        host.app.startService(Audio143688_PlaylistManager.createLoadIntent(host.app, "missing.json"));
        // A missing file goes the same way as a stale one: NOT_FOUND, EXPANDED, SAVED.
        host.await("missing", () -> seen.size() == 9);
        // CANCEL: the jobs after it report themselves cancelled, once each
        send("CANCEL", null, 0);
        send("EXPAND", "saved.json", 0);
        host.app.startService(Audio143688_PlaylistManager.createLoadIntent(host.app, "saved.json"));
        // After CANCEL the EXPAND and the LOAD each end in one ERROR, for eleven broadcasts.
        host.await("cancelled", () -> seen.size() == 11);
        assertEquals(List.of("PLAYLIST_SAVED SAVED", "PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED SAVED",
                "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED SAVED",
                "ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), seen);
        // Each of them matches the screen's receiver, the only one left
        broadcasts.unregisterReceiver(recorder);
        // LocalBroadcastManager.sendBroadcast returns true only when some receiver matched, so
        // each recorded intent must match the screen's remaining receiver.
        for (Intent intent : sent)
            assertTrue(intent.getAction(), broadcasts.sendBroadcast(intent));
    }

    /** An EXPAND that ends after the screen has stopped still gives the playing service the expanded tracks. */
    @Test
    public void anExpandEndingAfterTheScreenStoppedKeepsTheServicesTracks() {
        ActivityController<Audio143688> controller = Robolectric.buildActivity(Audio143688.class, StartTest.launcher(Audio143688.class)).setup();
        screen = controller.get();
        host.run();
        play(1);
        List<String> expanded = record(PM + "broadcast.PLAYLIST_EXPANDED");
        // Delivered at once, this tells the screen the list was not loaded, so it starts an EXPAND
        // that finishes after the screen stops.
        LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(
                new Intent(PM + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        controller.pause().stop();
        host.await("the expanded list", () -> !expanded.isEmpty());
        // The service holds the three expanded tracks yet still plays Middle tone.
        assertEquals(3, service().getPlaylist().size());
        assertEquals("Middle tone", service().getCurrentItem().title);
    }

    /** STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR carry what the screens read. */
    @Test
    public void serviceBroadcastsCarryWhatTheScreensReadAndAFailedTrackShowsItsError() {
        open();
        String b = "com.garlenix.yassenmichary.broadcast.";
        List<String> seen = record(b + "STATE_CHANGED", b + "TRACK_CHANGED", b + "NOW_PLAYING_TEXT_CHANGED", b + "POSITION_CHANGED", b + "ERROR");
        play(1);
        SeekBar seek = screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as if the user dragged to 1500 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true);
        host.run();
        menu(R.id.stop);
        // PLAYER_TYPE and STATE come as extras alongside CURRENT_ITEM; stopping sends STATE
        // Stopped followed by an empty now-playing text.
        assertEquals(List.of("STATE_CHANGED CURRENT_ITEM=Middle tone PLAYER_TYPE=0 STATE=Preparing",
                "TRACK_CHANGED TRACK_INDEX=1", "NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=Middle tone",
                "STATE_CHANGED CURRENT_ITEM=Middle tone PLAYER_TYPE=0 STATE=Playing",
                "POSITION_CHANGED FILE=tone2.wav SEEK_POSITION=1500",
                "STATE_CHANGED CURRENT_ITEM=Middle tone PLAYER_TYPE=0 STATE=Stopped",
                "NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT="), seen);

        // The device cannot prepare the next track
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, -1));
        // Captures the shadow of the player created for the next track, so its error listener can
        // be fired by hand.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        seen.clear();
        rows().getChildAt(0).performClick();
        host.run();
        // Fires the error listener with an unknown error and an I/O extra.
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.run();
        // The service broadcasts an error naming the track, the screen shows the same text as its
        // title, and playback is stopped.
        assertEquals("ERROR ERROR_MESSAGE=Unable to play Low tone", seen.get(seen.size() - 1));
        assertEquals("Unable to play Low tone", title());
        assertTrue(service().isStopped());
    }
}
