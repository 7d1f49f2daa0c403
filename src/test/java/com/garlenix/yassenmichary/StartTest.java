/*
 * Starts each screen of the app in Robolectric from a launcher intent, as the system would, and
 * checks what it shows. Each test builds the screen, lets the AppHost run the work the screen has
 * queued (or polls with await until a condition holds), then walks the view tree and compares the
 * visible texts. The podcast tests start the AppHost's podcast server first, and tearDown always
 * stops it. The episode test chains two screens: it takes the intent the list screen starts and
 * builds the episode screen from that intent.
 */
package com.garlenix.yassenmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each screen starts as the system starts it, from its intent; the test prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Runs after every test, including tests that never called servePodcastHost.
        host.stopPodcastHost();
    }

    /** The texts a person sees on the screen, top to bottom. */
    static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Starting at the decor view takes in the action bar title as well as the content, so the
        // screen title comes first, for example "Audio".
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println(activity.getClass().getSimpleName() + " shows " + texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown())
            return;
        // Buttons are TextViews too, so button labels such as "OK" are collected, while empty
        // texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Depth-first and parent before children, in child order, so "top to bottom" means layout
        // order and not pixel position.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    static Intent launcher(Class<? extends Activity> screen) {
        // ACTION_MAIN with CATEGORY_LAUNCHER and an explicit class name in the app's package is
        // the intent a home launcher sends.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.garlenix.yassenmichary", screen.getName());
    }

    @Test
    public void audioScreenShowsItsTracksAndStoppedControls() {
        Audio143688 screen = Robolectric.buildActivity(Audio143688.class, launcher(Audio143688.class)).setup().get();
        host.run();
        List<String> texts = shownTexts(screen);
        assertTrue(texts.containsAll(List.of("Audio", "Low tone", "Middle tone", "High tone")));
        // Index 0 is the title, so indices 1 to 3 are the first texts of the content: the track
        // name and the two times.
        assertEquals(List.of("No track", "0:00", "0:00"), texts.subList(1, 4));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void podcastScreenOpensWithItsTitleAndEpisodes() throws Exception {
        host.servePodcastHost();
        Podcast35200 screen = Robolectric.buildActivity(Podcast35200.class, launcher(Podcast35200.class)).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The list is ready once three rows are attached, one for each episode the podcast host
        // serves.
        host.await("the episode list", () -> rows.getChildCount() == 3);
        assertTrue(shownTexts(screen).containsAll(List.of("Podcast", "Episode 3: High tone", "Episode 1: Low tone")));
    }

    @Test
    public void episodeScreenOpensOnTheEpisodeThatTheListHandsOver() throws Exception {
        host.servePodcastHost();
        Podcast35200 list = Robolectric.buildActivity(Podcast35200.class, launcher(Podcast35200.class)).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        host.await("the episode list", () -> rows.getChildCount() == 3);
        // Row 1 is the second episode. Robolectric records the activity start instead of
        // performing it, so the test reads the intent and builds the screen itself.
        rows.getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        Podcast35200_Episode episode = Robolectric.buildActivity(Podcast35200_Episode.class, opened).setup().get();
        host.run();
        List<String> texts = shownTexts(episode);
        assertTrue(texts.containsAll(List.of("Episode 2: Middle tone", "2 of 3", "A 392 Hz tone.", "0:02")));
        // DateUtils' relative time names a day for anything older than a week
        assertTrue(((TextView) episode.findViewById(R.id.date_text)).getText().toString().matches("Dec [89], 2024"));
        for (int artistRow : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text})
            assertEquals(View.GONE, episode.findViewById(artistRow).getVisibility());
    }

    @Test
    public void preferencesShowThePlayModeListWithItsSummary() {
        // Built without an intent, unlike the other screens, so Robolectric supplies a default
        // one.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        host.run();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the entry chosen for the current value of DEFAULT_PLAY_MODE.
        assertEquals("Stream", playMode.getSummary().toString());
        assertTrue(shownTexts(screen).contains("Preferences"));
    }
}
