/*
 * Drives the episode page Podcast35200_Episode under Robolectric and reaches it the way a user
 * does. Each test builds the list screen in setUp, waits for its three rows, then clicks a row and
 * builds the page from the intent the list started. The helpers take the activities through pause,
 * stop, restart and resume in the order Android uses when one screen covers another. Each action
 * is followed by host.run() before text, visibility or AudioService state is checked.
 * Time-dependent behaviour, such as the clock ticking, the clock blinking and the move to the next
 * episode, is reached by advancing the main looper's clock with idle rather than by waiting in
 * real time.
 */
package com.garlenix.yassenmichary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The episode page as Podcast35200 opens it: showing, streaming, download-first, track changes, menus. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * The second episode's address, which belongs to the middle row (row 1) of the list.
     */
    private static final String EPISODE_2 = "http://127.0.0.1:8765/episode2.wav";
    private final AppHost host = new AppHost();
    /**
     * Assertions read playback state from this service object rather than from what the page
     * shows.
     */
    private final AudioService player = host.service(AudioService.class);
    private ActivityController<Podcast35200> list;
    /**
     * Set by open and overwritten by each later open, so it always holds the page opened most
     * recently, whose lifecycle chooseDownloadFirstFromThePage drives.
     */
    private ActivityController<Podcast35200_Episode> pageController;

    @Before
    public void setUp() throws Exception {
        host.servePodcastHost();
        // Built with the intent from StartTest.launcher and taken through setup, so the list is
        // created, started and resumed.
        list = Robolectric.buildActivity(Podcast35200.class, StartTest.launcher(Podcast35200.class)).setup();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // The rows fill in only after the feed is read, so the test waits for all three instead of
        // reading the list straight after setup.
        host.await("the episode list", () -> rows.getChildCount() == 3);
    }

    @After
    public void tearDown() {
        host.stopPodcastHost();
    }

    /** Clicks the row in the list and opens the page it hands over, as StartTest does. */
    private Podcast35200_Episode open(int row) {
        ((RecyclerView) list.get().findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The page is built from the intent the row click started, so it receives whatever extras
        // the list put into it.
        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        // The list pauses before the page is set up and stops only after it, matching the order of
        // an activity launched on top of another.
        list.pause();
        pageController = Robolectric.buildActivity(Podcast35200_Episode.class, opened).setup();
        list.stop();
        host.run();
        return pageController.get();
    }

    /**
     * Reads a TextView's current text; a view of another type with this id would throw
     * ClassCastException.
     */
    private static String text(Podcast35200_Episode page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE, the constants the tests compare against.
     */
    private static int shown(Podcast35200_Episode page, int id) {
        return page.findViewById(id).getVisibility();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due, for
        // example the clock tick after 1000 ms; with 0 it runs only tasks that are already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /** Long-presses the view and returns the entries of the context menu that opens. */
    private static List<String> contextMenu(View view) {
        view.performLongClick();
        // The context menu shows as a framework AlertDialog, found as the dialog shown last, and
        // its list adapter holds one entry per menu item.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> texts = new ArrayList<>();
        // Entries are compared by toString in adapter order, so the order in which the page builds
        // the menu is part of what the tests check.
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            texts.add(entries.getAdapter().getItem(i).toString());
        return texts;
    }

    private static MenuItem gotoItem(Podcast35200_Episode page) {
        // Idles first so that any menu rebuild the page has posted is applied before the item's
        // visibility is read.
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track);
    }

    /** Picks an entry of the open context menu. */
    private void pick(int entry) {
        // The entry is a position in the dialog shown last, so a menu must be open; positions
        // follow the order contextMenu returns.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        host.run();
    }

    @Test
    public void streamsPausesStopsRewindsAndSeeks() {
        Podcast35200_Episode page = open(1);
        // Row 1 is the second episode, so this click must start streaming EPISODE_2.
        page.findViewById(R.id.play).performClick();
        host.run();
        assertEquals("Streaming", text(page, R.id.status_text));
        assertEquals(View.VISIBLE, shown(page, R.id.pause));
        assertTrue(player.isStreaming());
        assertEquals(EPISODE_2, player.getCurrentItem().uri);
        // One second of looper time moves the clock to 0:01.
        idle(1000);
        assertEquals("0:01", text(page, R.id.time_current));

        SeekBar seekBar = page.findViewById(R.id.seekbar);
        // x lies three quarters of the way along the track between the paddings; touching down and
        // up there moves the position to 1500, which is three quarters of the 2000 ms length this
        // implies.
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        idle(0);
        assertEquals(1500, player.getPosition());
        // 1500 ms still reads 0:01, because the clock shows whole seconds.
        assertEquals("0:01", text(page, R.id.time_current));
        shadowOf(page).clickMenuItem(R.id.rewind);
        idle(0);
        assertEquals(0, player.getPosition());
        assertEquals("0:00", text(page, R.id.time_current));

        page.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals("Paused", text(page, R.id.status_text));
        // While paused the clock blinks: after 500 ms it is hidden, and after another 500 ms it is
        // shown again.
        List<Integer> blink = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            idle(500);
            blink.add(shown(page, R.id.time_current));
        }
        assertEquals(List.of(View.INVISIBLE, View.VISIBLE), blink);

        shadowOf(page).clickMenuItem(R.id.stop);
        host.run();
        // Stop clears the status line entirely and brings back the 0:00 clock and the play button.
        assertEquals("", text(page, R.id.status_text));
        assertEquals("0:00", text(page, R.id.time_current));
        assertEquals(View.VISIBLE, shown(page, R.id.play));
    }

    /** Chooses "Download first" in the settings screen opened from the page's menu, and returns to the page. */
    private void chooseDownloadFirstFromThePage(Podcast35200_Episode page) {
        // The settings screen is built from the intent the menu click started, with the page
        // paused before and stopped after, as in open.
        shadowOf(page).clickMenuItem(R.id.preferences);
        pageController.pause();
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        pageController.stop();
        chooseDownloadFirst(settings);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // restart().resume() brings the page back to the front the way returning from settings
        // does, so the next click runs with the new play mode in place.
        pageController.restart().resume();
        host.run();
    }

    /** Records every text the status line shows. */
    private static List<String> statusHistory(Podcast35200_Episode page) {
        // Install this before the play click: afterTextChanged runs on every text change, so even
        // short-lived statuses are kept in order.
        List<String> status = new ArrayList<>();
        ((TextView) page.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { status.add(s.toString()); }
        });
        return status;
    }

    @Test
    public void downloadFirstModeDownloadsWithProgressThenPlaysTheFile() {
        // External storage is reported as mounted before any download is attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast35200_Episode page = open(1);
        chooseDownloadFirstFromThePage(page);
        List<String> status = statusHistory(page);
        page.findViewById(R.id.play).performClick();
        host.await("the downloaded episode playing", () -> player.isPlaying());
        // The progress text must come after some earlier status and before the last "Downloaded";
        // on failure the assertion message prints the whole history.
        int progressShown = status.indexOf("Downloading 16 kB of 16 kB");
        assertTrue(status.toString(), progressShown > 0 && progressShown < status.lastIndexOf("Downloaded"));
        ProgressBar bar = page.findViewById(R.id.download_progress);
        // The file is 16044 bytes, about 15.7 kB of 1024 bytes; the bar must hold 15 for both
        // progress and maximum, while the status text reads 16 kB.
        assertEquals(List.of(15, 15), List.of(bar.getProgress(), bar.getMax()));  // in kB
        assertEquals(16044, new File(AudioCacheService.findCache("audio_cache.dat").getFilePath(EPISODE_2)).length());
        assertTrue(player.isPlayingFromFile());
        assertEquals(View.VISIBLE, shown(page, R.id.pause));
    }

    @Test
    public void downloadFirstShowsTheErrorWhenTheHostIsDown() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast35200_Episode page = open(1);
        chooseDownloadFirstFromThePage(page);
        // The host stops only after the settings round trip, so the page is open and in
        // download-first mode but the episode cannot be fetched.
        host.stopPodcastHost();
        page.findViewById(R.id.play).performClick();
        // Waits for any status starting with Error; the final text is then checked to name the
        // refused connection.
        host.await("the download error", () -> text(page, R.id.status_text).startsWith("Error"));
        // the cache's own ERROR (its FILE extra names the episode) comes last and keeps the message
        assertTrue(text(page, R.id.status_text).matches("Error: .*Connection refused"));
        assertFalse(player.isPlaying());
    }

    @Test
    public void followsTheServiceToTheNextEpisodeAndGoesToTheCurrentTrack() {
        // Row 0 is track 1 of 3, and since nothing has played yet the go-to item is hidden.
        Podcast35200_Episode page = open(0);
        assertFalse(gotoItem(page).isVisible());
        shadowOf(page).clickMenuItem(R.id.goto_current_track);  // as from a menu shown before anything played
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.play).performClick();
        host.run();
        // 2100 ms passes the end of an episode about two seconds long, after which the page shows
        // the service's new track.
        idle(2100);  // the first episode ends and the service moves on to the next one
        assertTrue(StartTest.shownTexts(page).containsAll(List.of("Episode 2: Middle tone", "2 of 3")));

        page.onBackPressed();  // back to the list, and another episode
        // The first page is fully destroyed and the list is brought back before the next open
        // replaces pageController.
        pageController.pause().stop().destroy();
        list.restart().resume();
        host.run();
        Podcast35200_Episode other = open(2);
        assertTrue(StartTest.shownTexts(other).containsAll(List.of("Episode 1: Low tone", "3 of 3")));
        // A track is now playing, so the item shows even on a page for another episode, and
        // choosing it switches the page to the playing track, 2 of 3.
        assertTrue(gotoItem(other).isVisible());
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        assertTrue(StartTest.shownTexts(other).containsAll(List.of("Episode 2: Middle tone", "2 of 3")));
        idle(3000);  // the service moves on to the last episode, whose clock the list's service reports
        assertTrue(StartTest.shownTexts(other).containsAll(List.of("Episode 1: Low tone", "3 of 3", "0:01")));
        assertEquals("Streaming", text(other, R.id.status_text));
        pageController.pause().stop();  // leaving the page saves the position its clock reached
        // Polls because the save may land later; savedProgress returns -1 while the file can't be
        // read, which keeps the wait going.
        host.await("the saved position", () -> savedProgress("http://127.0.0.1:8765/episode1.wav") >= 1000);
    }

    private int savedProgress(String url) {
        try {
            // Reads the cache file from storage on each call, rather than asking a running
            // service.
            return AudioCacheLoader.readFile(host.app, "audio_cache.dat").getProgress(url);
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    public void contextMenuOffersWhatTheEpisodeStateAllows() {
        Podcast35200_Episode page = open(1);
        // Before anything has played, a long press on play offers only Stream.
        assertEquals(List.of("Stream"), contextMenu(page.findViewById(R.id.play)));
        pick(0);
        assertTrue(player.isStreaming());
        idle(1000);
        // While streaming, a long press on the pause button offers all four actions, and entry 1
        // pauses.
        assertEquals(List.of("Stream", "Pause", "Stop", "Rewind"), contextMenu(page.findViewById(R.id.pause)));
        pick(1);
        assertEquals("Paused", text(page, R.id.status_text));
        // When paused, the play button offers only Stop and Rewind, so entry 1 is now Rewind,
        // which zeroes both the clock and the player.
        assertEquals(List.of("Stop", "Rewind"), contextMenu(page.findViewById(R.id.play)));
        pick(1);
        assertEquals("0:00", text(page, R.id.time_current));
        assertEquals(0, player.getPosition());
    }

    @Test
    public void preferencesOpenFromTheMenuAndBackCloses() {
        Podcast35200_Episode page = open(1);
        shadowOf(page).clickMenuItem(R.id.preferences);
        // Only the started intent is checked; the settings screen itself is not built here.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        page.onBackPressed();
        // Back finishes the page itself.
        assertTrue(page.isFinishing());
    }

    /** Taps the play mode row of the settings screen and picks "Download first" in its dialog. */
    private static void chooseDownloadFirst(PodcastPreferences screen) {
        // Child 0 of the preference list is the play mode row.
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        fragment.getListView().getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        // This dialog is the support library AlertDialog, unlike the framework one the page's
        // context menu uses, and its item 1 is Download first.
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(choices).performItemClick(1);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void preferencesScreenSetsTheDefaultPlayMode() {
        // Built without an intent, so the screen is checked on its own rather than after being
        // opened from a page.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        ListPreference playMode = (ListPreference) ((PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        assertEquals("[Stream, Download first]", Arrays.toString(playMode.getEntries()));
        // The stored values are the PlayMode constant names in declaration order, matched to the
        // displayed entries by position.
        assertEquals(Arrays.toString(PlayMode.values()), Arrays.toString(playMode.getEntryValues()));
        // The summary shows the current entry, Stream by default, and must follow the choice made
        // below.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        chooseDownloadFirst(screen);
        assertEquals("Download first", playMode.getSummary().toString());
        assertTrue(StartTest.shownTexts(screen).contains("Download first"));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        // The toolbar's navigation icon acts as home, and pressing it finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
