package com.garlenix.yassenmichary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The download cache as the screens use it: bound, its methods called, against the podcast host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action prefix of the cache service's broadcasts; listen() adds each name to it, and
     * lastHeard() matches on the full action.
     */
    private static final String BROADCAST = "com.garlenix.yassenmichary.AudioCache.broadcast.";
    /**
     * Prefix of every extra key the broadcasts carry, such as FROM_URI, TO_PATH, FILE, STATUS and
     * ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.garlenix.yassenmichary.extra.";
    private static final String EPISODE1 = "http://127.0.0.1:8765/episode1.wav";
    private static final String EPISODE2 = "http://127.0.0.1:8765/episode2.wav";
    private AppHost host;
    /**
     * Every broadcast in arrival order; cleared only when a test starts a new AppHost.
     */
    private final List<Intent> heard = new ArrayList<>();
    /** The download notification's progress and text, as shown when each PROGRESS broadcast came. */
    private final List<String> shownProgress = new ArrayList<>();
    private NotificationManager notifications;
    private HttpServer otherHost;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The receiver is registered after AppHost is built, because its constructor drops the
        // broadcast manager instance that any earlier receiver was registered with.
        listen();
        host.servePodcastHost();
    }

    /** Records the cache service's broadcasts, and the download notification as shown at each PROGRESS. */
    private void listen() {
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress comes from the downloader under its own action prefix, not the cache's.
        IntentFilter filter = new IntentFilter("com.garlenix.yassenmichary.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"})
            filter.addAction(BROADCAST + name);
        // Every category an intent carries must be in the filter, so the default category is added
        // for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // Recorded as progress/max text, for example 1024/1048576 followed by the file
                // name; skipped when no notification is up.
                if (intent.getAction().endsWith("PROGRESS") && shown != null)
                    shownProgress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " "
                            + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stopPodcastHost();
        if (otherHost != null)
            otherHost.stop(0);
    }

    /** Binds the cache service as the screens do and names their files in onServiceConnected. */
    private AudioCacheService bind() {
        // A one-element array lets the anonymous connection hand the service back; it stays null
        // if the connection never arrives.
        AudioCacheService[] bound = new AudioCacheService[1];
        host.app.bindService(new Intent("com.garlenix.yassenmichary.AudioCache.action.START", null, host.app, AudioCacheService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder is the app's LocalBinder, whose serviceReference yields the
                        // service itself.
                        bound[0] = (AudioCacheService) ((LocalBinder<?>) binder).serviceReference.get();
                        bound[0].setCurrentFile("audio_cache.dat");
                        // The current file is named before the per-screen file is merged, in the
                        // order the screens use.
                        bound[0].loadAndMerge("Podcast35200_cache.dat");
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs only when the main looper is idled, so this must come before
        // reading bound[0].
        shadowOf(getMainLooper()).idle();
        return bound[0];
    }

    /**
     * Scans the whole log and keeps the last match, so a later broadcast for the same value wins;
     * returns null when none matched.
     */
    private Intent lastHeard(String name, String extra, String value) {
        Intent found = null;
        for (Intent intent : heard)
            if (intent.getAction().equals(BROADCAST + name) && value.equals(intent.getStringExtra(EXTRA + extra)))
                found = intent;
        return found;
    }

    /** The statuses that STATUS_CHANGE told for the key, each change once. */
    private List<String> statuses(String key) {
        List<String> told = new ArrayList<>();
        for (Intent intent : heard)
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only consecutive repeats are collapsed: QUEUED, DOWNLOADING, DOWNLOADING,
                // DOWNLOADED yields QUEUED, DOWNLOADING, DOWNLOADED, while a status that comes
                // back after another one is listed again.
                if (told.isEmpty() || !told.get(told.size() - 1).equals(status))
                    told.add(status);
            }
        return told;
    }

    private void download(AudioCacheService cache, String url) {
        // download() returns true when it accepts the request; the wait then ends on the
        // DOWNLOADED broadcast whose FROM_URI is this URL.
        assertTrue(cache.download(url, false));
        host.await(url + " downloaded", () -> lastHeard("DOWNLOADED", "FROM_URI", url) != null);
    }

    /** The download notification is gone and the service has left the foreground. */
    private void assertNoDownloadShown(AudioCacheService cache) {
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Passes when the service never went to the foreground or has since left it.
        assertTrue(shadowOf(cache).getLastForegroundNotification() == null || shadowOf(cache).isForegroundStopped());
    }

    /** Serves a slow audio file and an HTML page on another port of 127.0.0.1; returns its address. */
    private String serveOtherHost() throws Exception {
        // Port 0 lets the system pick a free port, read back at the end for the returned address.
        otherHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otherHost.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Declares 1 << 20 = 1048576 bytes and sends them as 1024 chunks of 1024 bytes, 20 ms
            // apart, so a full transfer takes over 20 s, longer than any await, and the download
            // is still running when a test cancels it.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception closedByTheClient) {
            }
            exchange.close();
        });
        otherHost.createContext("/page.html", exchange -> {
            // A text/html reply, which the cache turns into an unacceptable MIME type error.
            byte[] page = "<html><body>Not here</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        otherHost.start();
        return "http://127.0.0.1:" + otherHost.getAddress().getPort();
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedThenPlaysFromTheFile() {
        AudioCacheService cache = bind();
        AudioService player = host.service(AudioService.class);
        Playlist episodes = new Playlist.PlaylistExpander("Podcast35200/cache", "Episodes")
                .expand(new String[]{EPISODE1}, new String[]{"Episode 1"}, new String[]{""}, new String[]{"REMOTE_FILE"}).build();
        player.setPlaylist(episodes);
        // The pending intent is handed to the cache with the download; the test then waits for the
        // player to start.
        PendingIntent play = Podcast35200.buildPendingPlayIntent(host.app, episodes, 0, "Episode 1", RequestCodes.next());
        assertTrue(cache.downloadWithIntent(EPISODE1, false, true, play));
        host.await("the episode playing", player::isPlaying);

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EPISODE1));
        File file = new File(cache.getFilePath(EPISODE1));
        // The finished file lies directly in the cache directory and has the stub's full size.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(new File("stubs/podcast-host/episode1.wav").length(), file.length());
        // The last progress shown is complete: for an N-byte file it reads N/N followed by the
        // cached file's name.
        assertEquals(file.length() + "/" + file.length() + " " + file.getName(), shownProgress.get(shownProgress.size() - 1));
        assertTrue(player.isPlayingFromFile());
        assertEquals(EPISODE1, player.getCurrentItem().uri);
        assertNoDownloadShown(cache);
    }

    @Test
    public void aSecondDownloadOfACachedEpisodeAnswersAlreadyInCache() {
        AudioCacheService cache = bind();
        download(cache, EPISODE1);
        // Drains what the finished download left queued, so the check below sees only what the
        // second call starts.
        host.run();
        assertTrue(cache.download(EPISODE1, false));
        assertNull(shadowOf(host.app).peekNextStartedService());  // nothing fetched
        host.run();
        // The reply names the path the file already has.
        assertEquals(cache.getFilePath(EPISODE1), lastHeard("ALREADY_IN_CACHE", "FROM_URI", EPISODE1).getStringExtra(EXTRA + "TO_PATH"));
        assertNoDownloadShown(cache);
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() throws Exception {
        String slow = serveOtherHost() + "/slow.wav";
        AudioCacheService cache = bind();
        assertTrue(cache.download(slow, false));
        File partial = new File(cache.getTempPath(slow));
        // Waits until bytes are on disk and the status is DOWNLOADING, so the cancel below
        // interrupts a transfer in progress.
        host.await("part of the file", () -> partial.length() > 0 && cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // the downloader reports twice a second
        host.await("the progress shown", () -> !shownProgress.isEmpty());
        // The first progress shown counts some bytes of the declared 1048576, and its text ends
        // with the temporary file's name without .tmp.
        assertTrue(shownProgress.get(0).matches("[1-9][0-9]*/1048576 .*") && shownProgress.get(0).endsWith(" " + partial.getName().replace(".tmp", "")));
        cache.cancelDownload(slow);
        host.await("the cancel", () -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);

        // Neither the partial nor a final file is left, and the entry is not flagged as
        // downloaded.
        assertFalse(partial.exists());
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(cache.isDownloaded(slow));
        assertNoDownloadShown(cache);
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() {
        AudioCacheService cache = bind();
        download(cache, EPISODE1);
        File file = new File(cache.getFilePath(EPISODE1));
        assertTrue(file.exists());
        assertTrue(cache.deleteCachedFile(EPISODE1));
        host.await("DELETED", () -> lastHeard("DELETED", "FROM_URI", EPISODE1) != null);

        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(EPISODE1));
        // DELETED carries the removed file's path in TO_PATH.
        assertEquals(file.getPath(), lastHeard("DELETED", "FROM_URI", EPISODE1).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void theCacheMapIsSavedAndReadBackByANewServiceWithThePerScreenFileMergedIn() throws Exception {
        // A map flagging only EPISODE2, written to the per-screen file that bind() merges.
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        older.setFlag(EPISODE2, true);
        AudioCacheSaver.writeFile(host.app, "Podcast35200_cache.dat", older);  // left by an older version
        AudioCacheService first = bind();
        // Merged means LOADED came for that file name and the file itself is gone from the app's
        // files directory.
        host.await("the per-screen file merged and retired", () -> lastHeard("LOADED", "FILENAME", "Podcast35200_cache.dat") != null
                && !host.app.getFileStreamPath("Podcast35200_cache.dat").exists());
        assertTrue(first.isDownloaded(EPISODE2));
        download(first, EPISODE1);
        host.await("audio_cache.dat saved", () -> lastHeard("SAVED", "FILENAME", "audio_cache.dat") != null);

        // The old host's server is stopped here, since tearDown only reaches the new host.
        host.stopPodcastHost();
        host = new AppHost();  // a new process: no map registered, a new service
        // A new AppHost clears the registered map and the broadcast manager, so the log is emptied
        // and listen() registers again on the new manager.
        heard.clear();
        listen();
        AudioCacheService second = bind();
        assertTrue(second != first);
        host.await("audio_cache.dat read back", () -> lastHeard("LOADED", "FILENAME", "audio_cache.dat") != null);
        // Both the downloaded EPISODE1 and the merged EPISODE2 came back from audio_cache.dat
        // alone.
        assertTrue(second.isDownloaded(EPISODE1));
        assertTrue(second.isDownloaded(EPISODE2));
        second.loadAndMerge("Podcast35200_cache.dat");
        assertNull(shadowOf(host.app).peekNextStartedService());  // the retired file is not asked for again
    }

    @Test
    public void aDownloadFinishedForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService cache = bind();
        // Drains the loads that bind() started before the download is requested.
        host.run();
        assertTrue(cache.download(EPISODE1, false));
        cache.setCurrentFile("Audio143688_cache.dat");  // switched away before the download ends
        host.await("DOWNLOADED", () -> lastHeard("DOWNLOADED", "FROM_URI", EPISODE1) != null);

        // The flag lands in the file that was current when the download began, read back from
        // disk, while the now-current map never saw the URL.
        assertTrue(AudioCacheLoader.readFile(host.app, "audio_cache.dat").isDownloaded(EPISODE1));
        assertFalse(cache.contains(EPISODE1));
        assertNoDownloadShown(cache);
    }

    @Test
    public void aHostThatDoesNotAnswerOrSendsHtmlEndsInErrorWithAMessageTheScreenShows() throws Exception {
        String page = serveOtherHost() + "/page.html";
        String closed;
        // Binds a free port with backlog 1 and closes it at the end of the try block, so nothing
        // listens there when the download tries it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/episode1.wav";
        }
        // A Podcast35200 screen is up, so the ERROR broadcasts reach a screen that toasts them.
        Robolectric.buildActivity(Podcast35200.class, StartTest.launcher(Podcast35200.class)).setup();
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Both the HTML page and the closed port must end in ERROR, and each time the toast shows
        // the broadcast's message.
        for (String url : new String[]{page, closed}) {
            assertTrue(cache.download(url, false));
            host.await(url + " failing", () -> lastHeard("ERROR", "FILE", url) != null);
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
            String message = lastHeard("ERROR", "FILE", url).getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertEquals(message, ShadowToast.getTextOfLatestToast());
            assertNoDownloadShown(cache);
        }
        // The HTML case names the rejected type in the app's unacceptable MIME type message.
        assertEquals(host.app.getString(R.string.error_unacceptable_mime_type, "text/html"),
                lastHeard("ERROR", "FILE", page).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void offlineDownloadReturnsFalseAndShowsNothing() {
        AudioCacheService cache = bind();
        // No active network makes the connection check report offline.
        shadowOf(ConnectionState.connectivityManager).setActiveNetworkInfo(null);
        assertFalse(cache.download(EPISODE1, false));
        host.run();
        // A refused download leaves no status behind.
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(EPISODE1));
        assertNoDownloadShown(cache);
    }

    @Test
    public void aDownloadSentBeforeAnyFileIsNamedIsKept() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A DOWNLOAD intent from a sender that never binds, delivered by hand before any cache
        // file has been named.
        host.app.startService(new Intent("com.garlenix.yassenmichary.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", EPISODE1));
        cache.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);  // the unbound sender's intent
        // AppHost keeps one service per class, so the screen binds to the very service that
        // accepted the download.
        assertTrue(bind() == cache);  // a screen binds and names the file before the download ends
        host.await("DOWNLOADED", () -> lastHeard("DOWNLOADED", "FROM_URI", EPISODE1) != null);
        assertTrue(cache.isDownloaded(EPISODE1));
        assertNoDownloadShown(cache);
    }
}
