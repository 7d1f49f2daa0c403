/*
 * Tests the context menu that a long press on a track row opens on the audio screen. pick reads
 * the menu's labels from the shadow dialog's adapter and clicks one of them. The results are
 * checked through the latest dialog's texts, toasts, recorded activity starts, settings values and
 * a fake media provider. Track tags come from ShadowMediaMetadataRetriever, keyed by the same data
 * source string that the app's retriever receives, and a local HttpServer serves the stream status
 * page. The tests reuse StartTest.launcher and StartTest.collect, so screens start and texts are
 * read the same way in both classes.
 */
package com.garlenix.yassenmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The context menu of a track on the audio screen: track info, set as a sound, share. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    private final AppHost host = new AppHost();
    /**
     * Holds the most recent screen's controller, so the rotation test can recreate that same
     * activity.
     */
    private ActivityController<Audio143688> controller;

    @After
    public void tearDown() {
        // Clears the file-descriptor transform that the first test sets, so later tests do not key
        // data sources with it.
        DataSource.reset();
    }

    private Audio143688 open() {
        // Every call builds a new activity and points controller at it.
        controller = Robolectric.buildActivity(Audio143688.class, StartTest.launcher(Audio143688.class)).setup();
        host.run();
        return controller.get();
    }

    /** Long-presses a row, returns the labels of the context menu and picks the one given (if any). */
    private static List<String> pick(Audio143688 screen, int row, String label) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The labels are read from the dialog's adapter in order, so a list comparison checks both
        // which items are offered and their order.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
            labels.add(shadowOf(menu).getAdapter().getItem(i).toString());
        // With a null label the menu only lists its items and stays open.
        if (label != null)
            shadowOf(menu).clickOnItem(labels.indexOf(label));
        return labels;
    }

    /** The texts a person sees in the latest dialog, top to bottom. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A cancelled or dismissed latest dialog gives an empty list, which is how the tests check
        // that nothing followed.
        if (dialog.isShowing())
            StartTest.collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTagsAndSurvivesRotation() throws Exception {
        // Keys asset data sources by their offset in the package, for example "asset@" followed by
        // tone1's start offset, so metadata can be attached to one bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio143688 screen = open();
        // The descriptor is opened only to learn the offset the app's retriever will see, then
        // closed again.
        AssetFileDescriptor tone1 = screen.getAssets().openFd("tone1.wav");
        String key = "asset@" + tone1.getStartOffset();
        tone1.close();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // Cancelling the progress dialog cancels the fetch (held back behind a gate): no info dialog follows.
        CountDownLatch gate = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs AsyncTasks one at a time, so this blocked runnable keeps the info
        // fetch queued behind it until the gate opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                pick(screen, 1, "Track info"));
        assertEquals(List.of("Getting track info…"), dialogTexts());
        // The task is kept so its status can still be polled after the cancel.
        TrackInfoTask task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // The cancel is processed while the task is still waiting, and only then is the gate
        // opened.
        host.run();
        gate.countDown();
        // A cancelled task still reaches FINISHED once the executor gets to it.
        host.await("the cancelled fetch", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertTrue(dialogTexts().isEmpty());

        // The gate is open now, so this fetch for row 0 runs through and uses tone1's metadata.
        pick(screen, 0, "Track info");
        assertEquals(List.of("Getting track info…"), dialogTexts());
        host.await("the track info", () -> dialogTexts().contains("Track info"));
        List<String> shown = dialogTexts();
        System.out.println("Track info dialog shows " + shown);
        // The expected order is the title, the tag label and value pairs, the description, then
        // the button.
        assertEquals(List.of("Track info", "Low tone", "Artist", "Test Band", "Year", "2024",
                "Description", "Two seconds of a 440 Hz tone.", "OK"), shown);

        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // ScrollView clamps the scroll to its content, so the test only asks for a position above
        // zero and compares that same value after the rotation.
        scroll.scrollTo(0, 40);
        int y = scroll.getScrollY();
        assertTrue(y > 0);
        Dialog before = ShadowDialog.getLatestDialog();
        // A rotation. Robolectric's activity keeps no managed dialogs, so the test shows dialog 2 on the new screen
        // as Activity.restoreManagedDialogs does; the screen fills it from its saved state.
        controller.recreate();
        controller.get().showDialog(2);
        host.run();
        // The dialog is a new instance, yet its texts and scroll position match, so both come back
        // from the saved state.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(shown, dialogTexts());
        assertEquals(y, ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void trackInfoOfALiveStreamAndOfARemoteFileIsFetched() throws Exception {
        // Port 0 lets the system choose a free port. host0 below is the base URL built from it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream's uri is set to host0 + "/stream" and the server answers only this path, so
        // the app must fetch /7.html from the stream's host.
        server.createContext("/7.html", exchange -> {
            // Traced against the expected dialog: 12 is current listeners, 1 gives "online", 30 is
            // peak, 100 is max, 9 is unique, 128 is the bitrate, and the last field is the current
            // song.
            byte[] page = "<html><body>12,1,30,100,9,128,Night Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String host0 = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // No bundled track is a stream or a remote file: a row stands in for each, on a screen of its own.
            Audio143688 screen = open();
            // The adapter's item is changed in place before the menu opens, so the fetch uses the
            // new type and uri.
            AudioItem stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
            stream.type = AudioItem.Type.LIVE_STREAM;
            stream.uri = host0 + "/stream";
            // The key is built the way Robolectric keys a URL data source set with empty headers,
            // so the remote file's album comes from the shadow and not from the server.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(host0 + "/tone2.wav", new HashMap<>()),
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");

            pick(screen, 2, "Track info");
            host.await("the stream info", () -> dialogTexts().contains("Track info"));
            // For a live stream the title line is the track title, a blank line, then the song the
            // status page names.
            assertEquals(List.of("Track info", "High tone\n\nNight Song", "Stream info", "Stream status: online\n"
                    + "Current listeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                    "Description", "Two seconds of a 659 Hz tone.", "OK"), dialogTexts());

            screen = open();
            AudioItem file = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
            file.type = AudioItem.Type.REMOTE_FILE;
            file.uri = host0 + "/tone2.wav";
            pick(screen, 1, "Track info");
            host.await("the file info", () -> dialogTexts().contains("Track info"));
            assertEquals(List.of("Track info", "Middle tone", "Album", "Test Album",
                    "Description", "Two seconds of a 554 Hz tone.", "OK"), dialogTexts());
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /** Stand-in for the device's media store, which Robolectric lacks: keeps the rows the app registers. */
    public static class MediaStand extends ContentProvider {
        /**
         * Row i holds the i-th insert, and insert returns the id rows.size(), so the first insert
         * gets id 1, which the settings check expects as "/audio/media/1".
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Every uri reports the same WAV type.
         */
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Deletes and updates report no rows changed, and queries return no cursor.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    }

    private void clickButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.run();
    }

    @Test
    public void setAsSoundAsksForSettingsAndStorageThenSetsTheDefaults() throws Exception {
        // A mounted state is needed before the tracks can be copied into the public folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStand media = Robolectric.setupContentProvider(MediaStand.class, "media");
        ShadowAppOpsManager ops = shadowOf(host.app.getSystemService(AppOpsManager.class));
        // Denies the write-settings op, so the app first has to show its own request for settings
        // access.
        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // A rationale for storage makes the app explain its request before asking.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio143688 screen = open();

        pick(screen, 0, "Set as ringtone");
        assertTrue(dialogTexts().contains(screen.getString(R.string.write_settings_permission_request)));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.garlenix.yassenmichary", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // The person allows it in the settings screen and comes back; then the storage rationale and request.
        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // RESULT_CANCELED is passed although access was granted, so the app must check the op
        // again on its return instead of trusting the result code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertTrue(dialogTexts().contains(screen.getString(R.string.file_save_permission_request)));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver the permission result by itself, so the test grants the
        // permission and calls the callback.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.await("the ringtone", () -> ShadowToast.showedToast("Low tone is now your ringtone."));

        // With both grants, the other two are set at once.
        pick(screen, 1, "Set as notification sound");
        host.await("the notification sound", () -> ShadowToast.showedToast("Middle tone is now your notification sound."));
        pick(screen, 2, "Set as alarm sound");
        host.await("the alarm sound", () -> ShadowToast.showedToast("High tone is now your alarm sound."));

        String[] settingNames = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        // For i = 0: tone1.wav in the ringtones folder, media row 0 flagged is_ringtone, and the
        // RINGTONE setting ending in "/audio/media/1".
        for (int i = 0; i < 3; i++) {
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone" + (i + 1) + ".wav");
            assertEquals(16044, copy.length());
            assertEquals(copy.getPath(), media.rows.get(i).getAsString("_data"));
            assertTrue(media.rows.get(i).getAsBoolean(flags[i]));
            String set = Settings.System.getString(screen.getContentResolver(), settingNames[i]);
            // The id in the setting is the one MediaStand.insert returned for that row.
            assertTrue(set.endsWith("/audio/media/" + (i + 1)));
        }
    }

    @Test
    public void refusalsShowTheirToasts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PHONE_TYPE_NONE is the device state that takes the ringtone item out of the menu.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio143688 screen = open();

        // A device with no phone is not offered the ringtone, and refuses it.
        assertEquals(List.of("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                pick(screen, 0, null));
        // The menu is closed before the menu callback is called directly with an item the menu
        // never offered.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Group 1 with track 0 asks for the ringtone action on row 0, and the screen refuses it
        // even without the menu.
        screen.onContextItemSelected(item(1, 0));
        assertEquals("This device has no phone service, so a ringtone cannot be set.", ShadowToast.getTextOfLatestToast());

        // A track that is gone from the list (a menu opened before the list changed).
        screen.onContextItemSelected(item(2, 7));
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());

        // A live stream (no bundled track is one: a row stands in).
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).type
                = AudioItem.Type.LIVE_STREAM;
        pick(screen, 2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(screen, 0, "Set as notification sound");
        assertEquals("Cannot set the notification sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
        // No service was started, so nothing went ahead once storage was unavailable.
        assertNull(shadowOf(host.app).getNextStartedService());

        // No list: the screen opened while the playlist manager was still loading one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit writes the preference before open(), so the new screen reads STATUS as LOADING
        // and has no list to look items up in.
        host.app.getSharedPreferences("com.garlenix.yassenmichary.Audio143688.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        open().onContextItemSelected(item(2, 0));
        assertEquals("No playlist available.", ShadowToast.getTextOfLatestToast());
    }

    private static RoboMenuItem item(int group, int track) {
        // The item id carries the track row and the group id carries the action, which is how
        // onContextItemSelected tells them apart.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void shareSendsTheTrackWithItsTags() {
        Audio143688 screen = open();
        AudioItem track = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        track.artist = "Test Band";
        track.album = "Test Album";
        track.year = "2024";
        pick(screen, 0, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Tags that are set follow the title in parentheses, separated by commas. Row 1 has none,
        // so only the bare title is sent.
        assertEquals("Listening to Low tone (Test Band, Test Album, 2024)", sent.getStringExtra(Intent.EXTRA_TEXT));
        pick(screen, 1, "Share");
        assertEquals("Listening to Middle tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
