/*
 * Exercises Audio143688 through its views: open() builds the activity and runs AppHost so its
 * service binds, click() and tapRow() act as a user would, and the checks read both the views and
 * the shared AudioService. awaitTrack() waits on real time for playback, while idle() only
 * advances the main looper clock, which is what moves the time text and the seek bar.
 */
package com.garlenix.yassenmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Audio143688 driven as a person drives it, with AudioService playing the bundled tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * A new instance per test, so every test starts with cleared statics and fresh services.
     */
    private final AppHost host = new AppHost();
    private ActivityController<Audio143688> controller;
    private Audio143688 screen;

    private Audio143688 open() {
        controller = Robolectric.buildActivity(Audio143688.class, StartTest.launcher(Audio143688.class)).setup();
        screen = controller.get();
        host.run();
        return screen;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int index) {
        // Index among the list's attached children, which equals the track index only while the
        // list sits at its top.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The current track's row is drawn in bold. */
    private boolean marked(int index) {
        TextView title = row(index).findViewById(R.id.row_title);
        // A null typeface counts as not bold.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void awaitTrack(int index) {
        // Requires the service to be playing and on that index, so a track still playing from
        // before does not end the wait.
        host.await("track " + index + " playing", () -> service().isPlaying() && service().trackIndex == index);
    }

    private void tapRow(int index) {
        row(index).performClick();
        awaitTrack(index);
    }

    private ColorFilter tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open();
        tapRow(1);
        assertEquals("tone2.wav", service().getCurrentItem().uri);
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("Middle tone", text(R.id.track_title));
        // The 2000 ms every simulated source reports, shown as minutes and seconds.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(marked(1));
        assertFalse(marked(0));
    }

    @Test
    public void playPauseAndStopDriveTheService() {
        open();
        click(R.id.play);
        awaitTrack(0);
        assertTrue(shown(R.id.pause));
        // Half a second of playback on the looper clock before pausing.
        idle(500);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        awaitTrack(0);
        // Resuming continues from the paused spot, 500 ms in, rather than restarting.
        assertTrue(service().getPosition() >= 500 && service().getPosition() < 1000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrOnlyTheRow() {
        // Another list plays in the service: next and previous move only this screen's current row.
        Playlist other = new Playlist.PlaylistExpander("Other/playlist_0", "Other").fromResources(host.app,
                R.array.Audio143688_track_files, R.array.Audio143688_track_titles,
                R.array.Audio143688_track_descriptions, R.array.Audio143688_track_types).build();
        // The service plays a different Playlist built from the same arrays, on track 2, before
        // the screen opens.
        service().setPlaylist(other);
        service().onStartCommand(new Intent(service().getActionPlay()).putExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", 2), 0, 1);
        host.await("the other list playing", () -> service().isPlaying());
        open();
        // With another list playing, next marks row 0 and prev then wraps back to row 2 of the
        // three, while the service keeps its list and index.
        click(R.id.next);
        assertTrue(marked(0));
        click(R.id.prev);
        assertTrue(marked(2));
        assertEquals(other, service().getPlaylist());
        assertEquals(2, service().trackIndex);
        assertEquals("No track", text(R.id.track_title));

        // This list plays: the service moves.
        tapRow(0);
        // Now this screen's list is playing, so next and prev change the service's track.
        click(R.id.next);
        awaitTrack(1);
        assertEquals("Middle tone", text(R.id.track_title));
        click(R.id.prev);
        awaitTrack(0);
        assertTrue(marked(0));

        // No list yet (the playlist manager is still loading it): a toast says so.
        controller.pause().stop().destroy();
        // Marking the playlist manager LOADING before reopening leaves the screen with no list.
        host.app.getSharedPreferences("com.garlenix.yassenmichary.Audio143688.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open();
        click(R.id.next);
        assertEquals("No playlist available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackAndTheTimeFollows() {
        open();
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A point a quarter of the way along the bar's track; the progress is in milliseconds, as
        // it must equal the service position, so a 2000 ms track gives about 500.
        float x = bar.getPaddingLeft() + 0.25f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap that seeks there.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.run();
        int target = bar.getProgress();
        assertTrue("dragged to " + target, target > 100 && target < 900);
        assertEquals(target, service().getPosition());
        // The target is under 1000 ms, so the clock still reads 0:00.
        assertEquals("0:00", text(R.id.time_current));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        // A second on the looper clock moves the bar forward by at most 1000.
        assertTrue(bar.getProgress() > target && bar.getProgress() <= target + 1000);
    }

    @Test
    public void shuffleSwitchesShowsItsStateAndIsKept() {
        open();
        // The play button's tint is the accent that a switched-on indicator takes.
        ColorFilter accent = tint(R.id.play);
        ColorFilter off = tint(R.id.indicator_shuffle);
        assertNotEquals(accent, off);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(accent, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, tint(R.id.indicator_shuffle));
        // The menu item turns shuffle on directly, rather than toggling it.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(accent, tint(R.id.indicator_shuffle));

        // Next follows the shuffle order.
        tapRow(0);
        List<Integer> order = service().getPlaylist().shuffleOrder;
        click(R.id.next);
        // The next track is the one after track 0 in the shuffle order, wrapping over the three
        // tracks: with order [2, 0, 1], 0 sits at index 1, so track 1 follows.
        awaitTrack(order.get((order.indexOf(0) + 1) % 3));

        // The mode is kept and read back on the next start.
        controller.pause().stop().destroy();
        // Destroying the screen has stored the mode under the AudioActivity preferences, which the
        // reopened screen reads back.
        assertEquals("SHUFFLE", host.app.getSharedPreferences("com.garlenix.yassenmichary.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        open();
        assertEquals(accent, tint(R.id.indicator_shuffle));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(off, tint(R.id.indicator_shuffle));
        // Switching off through the menu is stored without the screen being destroyed.
        assertEquals("SEQUENTIAL", host.app.getSharedPreferences("com.garlenix.yassenmichary.AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }
}
