/*
 * Tests the podcast list screen Podcast35200 under Robolectric: its rows from the feed, the saved
 * playlist and its one-day reuse, refresh, per-row context menus, toolbar items, auto-play, and
 * what happens when the screen stops or loses its cache service mid-work. Most tests use the
 * AppHost's podcast host, while serveFeed starts a local HttpServer on the address the episode
 * URLs use, so a test can change the feed between requests; tearDown stops both. Helpers read rows
 * as columns of text and reach context menus through the dialog shown last. Services are reached
 * through host.service, so tests can set progress, start downloads and inspect the AudioService
 * directly.
 */
package com.garlenix.yassenmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The podcast list screen: its episodes from the feed, refresh, and playing from the list. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    private static final String EPISODE_2 = "http://127.0.0.1:8765/episode2.wav";
    /**
     * Titles in row order, newest first, so row 1 is Episode 2 and row 2 is Episode 1.
     */
    private static final List<String> TITLES = List.of("Episode 3: High tone", "Episode 2: Middle tone", "Episode 1: Low tone");

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private final AudioService player = host.service(AudioService.class);
    /**
     * Created by the first serveFeed call and reused by later ones; stays null when a test uses
     * only the podcast host.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        host.stopPodcastHost();
        // stop(0) closes the server at once, without waiting for open exchanges.
        if (server != null)
            server.stop(0);
    }

    private ActivityController<Podcast35200> open(Intent intent, int episodes) {
        ActivityController<Podcast35200> screen = Robolectric.buildActivity(Podcast35200.class, intent).setup();
        // Waits on the number of row views, so it also proves the list has laid out that many
        // rows.
        host.await(episodes + " episodes", () -> rows(screen.get()).getChildCount() == episodes);
        return screen;
    }

    private Podcast35200 open() throws Exception {
        host.servePodcastHost();
        // Three rows are what the unchanged feed yields.
        return open(StartTest.launcher(Podcast35200.class), 3).get();
    }

    private static RecyclerView rows(Podcast35200 screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static List<String> column(Podcast35200 screen, int id) {
        // Reads one text per row view currently attached, from top to bottom.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(screen).getChildCount(); i++)
            texts.add(((TextView) rows(screen).getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /** Long-presses a row and returns the context menu that shows (null when none shows). */
    private static ListView longPress(Podcast35200 screen, int row) {
        rows(screen).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog may return an older dialog that is already closed, so isShowing decides
        // whether a menu actually appeared.
        return menu != null && menu.isShowing() ? menu.getListView() : null;
    }

    private static List<String> items(ListView menu) {
        List<String> titles = new ArrayList<>();
        // The null check sits in the loop condition, so a null menu gives an empty list rather
        // than an exception.
        for (int i = 0; menu != null && i < menu.getAdapter().getCount(); i++)
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    /** Long-presses a row and picks a context item by its title. */
    private void pick(Podcast35200 screen, int row, String title) {
        ListView menu = longPress(screen, row);
        // indexOf finds the first item with that title; when it is absent, the assertion message
        // lists the items offered.
        int index = items(menu).indexOf(title);
        assertTrue(title + " in " + items(menu), index >= 0);
        // Clicks by position with no view, passing the position as the id too.
        menu.performItemClick(null, index, index);
        host.run();
    }

    private static MenuItem toolbarItem(Podcast35200 screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Serves the stand-in feed from a folder of the test, with a fourth episode on top when changed. */
    private void serveFeed(boolean changed) throws Exception {
        // Read relative to the working directory on each call, so every call starts from the
        // unchanged feed.
        String feed = new String(Files.readAllBytes(new File("stubs/podcast-host/feed.xml").toPath()));
        // Changing replaces the first opening item tag with a whole new item followed by that tag,
        // so Episode 4 comes before all the others and becomes row 0.
        if (changed)
            feed = feed.replaceFirst("<item>", "<item><title>Episode 4: Top tone</title>"
                    + "<enclosure url=\"http://127.0.0.1:8765/episode4.wav\" type=\"audio/wav\"/></item><item>");
        Path root = temp.getRoot().toPath();
        // Rewriting the file is enough to change what later requests get, because the handler
        // reads from disk on each exchange.
        Files.write(root.resolve("feed.xml"), feed.getBytes());
        // Once a server is running, later calls only rewrite the file.
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Maps the request path to a file under the folder by dropping its leading slash, so
            // /feed.xml becomes feed.xml.
            byte[] body = Files.readAllBytes(root.resolve(exchange.getRequestURI().getPath().substring(1)));
            // Sends the exact length as a header, then the body, then closes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void openShowsTheFeedsEpisodesSavesThemAndReusesTheSavedListWithinADay() throws Exception {
        host.servePodcastHost();
        ActivityController<Podcast35200> first = open(StartTest.launcher(Podcast35200.class), 3);
        assertEquals(TITLES, column(first.get(), R.id.row_title));
        assertEquals(List.of("Not downloaded", "Not downloaded", "Not downloaded"), column(first.get(), R.id.row_status));
        assertTrue(StartTest.shownTexts(first.get()).containsAll(TITLES));
        // The save happens after the rows show, so the test waits for SAVED before checking that
        // the file exists.
        host.await("the saved playlist", () -> Podcast35200_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        assertTrue(host.app.getFileStreamPath("Podcast35200_playlist.json").isFile());
        first.pause().stop().destroy();

        // With the host stopped, the second screen can get its three titles only from the saved
        // playlist.
        host.stopPodcastHost();
        Podcast35200 second = open(StartTest.launcher(Podcast35200.class), 3).get();
        assertEquals(TITLES, column(second, R.id.row_title));
    }

    @Test
    public void refreshSpinsUntilTheChangedFeedShowsAndStopsWithTheListKeptWhenTheHostIsDown() throws Exception {
        serveFeed(false);
        Podcast35200 screen = open(StartTest.launcher(Podcast35200.class), 3).get();

        serveFeed(true);
        // The spinner is the refresh item's action view: it is set while the refresh runs and
        // removed when the refresh ends.
        screen.onOptionsItemSelected(toolbarItem(screen, R.id.refresh));
        assertNotNull(toolbarItem(screen, R.id.refresh).getActionView());
        host.await("the changed feed", () -> rows(screen).getChildCount() == 4);
        assertEquals("Episode 4: Top tone", column(screen, R.id.row_title).get(0));
        assertNull(toolbarItem(screen, R.id.refresh).getActionView());

        // With the server gone the refresh fails, yet the spinner must still stop and the four
        // rows must stay.
        server.stop(0);
        server = null;
        screen.onOptionsItemSelected(toolbarItem(screen, R.id.refresh));
        assertNotNull(toolbarItem(screen, R.id.refresh).getActionView());
        host.await("the spinner to stop", () -> toolbarItem(screen, R.id.refresh).getActionView() == null);
        assertEquals("Episode 4: Top tone", column(screen, R.id.row_title).get(0));
        assertEquals(4, rows(screen).getChildCount());
    }

    @Test
    public void longPressStreamsFromTheSavedPositionThenPausesRewindsAndStops() throws Exception {
        Podcast35200 screen = open();
        // A saved position of 700 ms makes Rewind available before anything plays, and streaming
        // must start from at least that point.
        host.service(AudioCacheService.class).setProgress(EPISODE_2, 700);
        assertEquals(List.of("Stream", "Rewind"), items(longPress(screen, 1)));

        pick(screen, 1, "Stream");
        host.await("episode 2 playing", player::isPlaying);
        assertEquals(EPISODE_2, player.getCurrentItem().uri);
        assertTrue(player.getPosition() >= 700);
        TextView title = rows(screen).getChildAt(1).findViewById(R.id.row_title);
        // The playing row's title is drawn in bold.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        host.await("the row streaming", () -> column(screen, R.id.row_status).get(1).equals("Streaming"));

        pick(screen, 1, "Pause");
        assertTrue(player.isPaused());
        host.await("the row paused", () -> column(screen, R.id.row_status).get(1).equals("Paused"));
        pick(screen, 1, "Rewind");
        // Rewind zeroes both the player position and the saved progress.
        assertEquals(0, player.getPosition());
        assertEquals(0, host.service(AudioCacheService.class).getProgress(EPISODE_2));
        pick(screen, 1, "Stop");
        assertTrue(player.isStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedEpisodeAndSaysSo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast35200 screen = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Downloads directly through the cache service instead of through the screen.
        cache.download(EPISODE_2, false);
        host.await("the download", () -> cache.isDownloaded(EPISODE_2));
        File file = new File(cache.getFilePath(EPISODE_2));
        assertTrue(file.isFile());

        pick(screen, 1, "Delete download");
        // The file may disappear later than the menu click, so its removal is awaited.
        host.await("the file to go", () -> !file.exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isDownloaded(EPISODE_2));
    }

    @Test
    public void menuGoesToTheCurrentEpisodeSetsRepeatStopsAndOpensPreferences() throws Exception {
        Podcast35200 screen = open();
        assertFalse(toolbarItem(screen, R.id.goto_current_track).isVisible());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        // getNextStartedActivity consumes this intent, so the one read after the go-to click is
        // the episode page's.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Row 2 holds Episode 1, the third track.
        pick(screen, 2, "Stream");
        host.await("episode 1 playing", player::isPlaying);
        assertTrue(toolbarItem(screen, R.id.goto_current_track).isVisible());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast35200_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX equals the row of the playing episode, here 2.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        for (int id : new int[] {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off}) {
            shadowOf(screen).clickMenuItem(id);
            // Each repeat item must both set the player's mode and store that mode's name under
            // REPEAT_MODE in this preferences file; for example, repeat_mode_single gives
            // ONE_TRACK.
            String kept = host.app.getSharedPreferences("com.garlenix.yassenmichary.SoundBoardActivity", 0).getString("REPEAT_MODE", null);
            assertEquals(player.getRepeatMode().name(), kept);
            assertEquals(id == R.id.repeat_mode_all ? "ALL_TRACKS" : id == R.id.repeat_mode_single ? "ONE_TRACK" : "OFF", kept);
        }

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player.isStopped());
        // The row's status follows the stop later, so the test waits for Stopped, and Stream is
        // then offered again.
        host.await("the row stopped", () -> column(screen, R.id.row_status).get(2).equals("Stopped"));
        assertTrue(items(longPress(screen, 2)).contains("Stream"));
    }

    @Test
    public void autoPlayPlaysTheNamedEpisodeOnceTheListIsThere() throws Exception {
        host.servePodcastHost();
        // AutoPlayTrack 2 names the third row, so episode1.wav must play once the list has loaded.
        open(StartTest.launcher(Podcast35200.class).putExtra("AutoPlayTrack", 2), 3);
        host.await("episode 1 playing", player::isPlaying);
        assertEquals("http://127.0.0.1:8765/episode1.wav", player.getCurrentItem().uri);
    }

    @Test
    public void aSavedListOlderThanADayIsFetchedAgain() throws Exception {
        serveFeed(false);
        open(StartTest.launcher(Podcast35200.class), 3);
        host.await("the saved playlist", () -> Podcast35200_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        Path saved = host.app.getFileStreamPath("Podcast35200_playlist.json").toPath();
        // 2 * 86400000 ms is 172800000 ms, two days, which moves the saved timestamp past the
        // one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Only the digits of the first timestamp field are rewritten; the rest of the saved JSON
        // is kept.
        Files.write(saved, new String(Files.readAllBytes(saved)).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes());

        // The changed feed is served only from here on, so four rows prove the feed was fetched
        // again rather than the saved list reused.
        serveFeed(true);
        Podcast35200 screen = open(StartTest.launcher(Podcast35200.class), 4).get();
        assertEquals("Episode 4: Top tone", column(screen, R.id.row_title).get(0));
    }

    /** A refresh that ends after the screen has stopped still hands the service the refreshed episodes. */
    @Test
    public void aRefreshEndingAfterTheScreenStoppedGivesTheServiceTheNewEpisodes() throws Exception {
        serveFeed(false);
        ActivityController<Podcast35200> screen = open(StartTest.launcher(Podcast35200.class), 3);
        serveFeed(true);
        screen.get().onOptionsItemSelected(toolbarItem(screen.get(), R.id.refresh));
        // The screen stops right after starting the refresh, so the result arrives while the
        // screen is stopped.
        screen.pause().stop();
        host.await("the service's list refreshed", () -> player.getPlaylist().size() == 4);
        assertEquals("Episode 4: Top tone", player.getPlaylist().getItem(0).title);
    }

    /** The screen stops while a cache sync is half-way through the list, with another sync queued behind it. */
    @Test
    public void aCacheSyncUnderWayWhenTheScreenStopsFinishesWithoutACrash() throws Exception {
        host.servePodcastHost();
        ActivityController<Podcast35200> screen = open(StartTest.launcher(Podcast35200.class), 3);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread land in this list instead of reaching the previous
        // handler, which the finally block restores.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // An array, so the lambda below can record the thread it finds.
            Thread[] sync = new Thread[1];
            // Holding the monitor of the cache service's currentCache map blocks any sync that
            // needs that map.
            Object cacheMap = ReflectionHelpers.getField(host.service(AudioCacheService.class), "currentCache");
            Intent loaded = new Intent("com.garlenix.yassenmichary.AudioCache.broadcast.LOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.garlenix.yassenmichary.extra.FILENAME", "audio_cache.dat");
            synchronized (cacheMap) {
                // Two LOADED broadcasts for the cache file are delivered at once on this thread,
                // starting one sync and queueing another behind it.
                LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(loaded);
                LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(loaded);
                // Scans all threads for one that is BLOCKED with CacheSyncTask on its stack; the
                // assignment inside anyMatch records that thread and always evaluates true.
                host.await("a sync waiting for the cache map", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e ->
                        e.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(e.getValue()).contains("CacheSyncTask")
                                && (sync[0] = e.getKey()) != null));
                // The screen stops while the sync is still blocked; leaving the synchronized block
                // then lets the sync continue against a stopped screen.
                screen.pause().stop();
            }
            // A thread that has ended, or is parked in WAITING or TIMED_WAITING, is no longer
            // running the sync.
            host.await("the sync to end", () -> !sync[0].isAlive()
                    || sync[0].getState() == Thread.State.WAITING || sync[0].getState() == Thread.State.TIMED_WAITING);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Any exception caught on any thread fails the test, and the failure shows the list of
        // exceptions.
        assertEquals(List.of(), crashes);
    }

    /** The services' process is gone: the screen drops the dead cache service (no menu, no row states). */
    @Test
    public void aLostCacheServiceIsNoLongerUsed() throws Exception {
        Podcast35200 screen = open();
        // Tells every bound connection that its service went away, naming the cache service, as
        // happens when that process dies.
        for (ServiceConnection connection : shadowOf(host.app).getBoundServiceConnections())
            connection.onServiceDisconnected(new ComponentName(host.app, AudioCacheService.class));
        host.run();
        // Without the cache service, a long press shows no menu and every row status is blank.
        assertNull(longPress(screen, 1));
        assertEquals(List.of("", "", ""), column(screen, R.id.row_status));
    }
}
