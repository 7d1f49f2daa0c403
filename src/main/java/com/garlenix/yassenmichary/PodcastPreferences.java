/*
 * Shows the app preferences: it puts PodcastPreferencesFragment into its layout, uses the layout's
 * toolbar as the action bar, and closes on the up arrow. The static getDefaultPlayMode reads the
 * play mode that the fragment stores, so other components can use it without opening this screen.
 */
package com.garlenix.yassenmichary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity showing the global app preferences.
 */
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the default shared preferences, the store the fragment's ListPreference writes under
     * PPREF_DEFAULT_PLAY_MODE. It returns STREAM when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a PlayMode name.
     */
    public static PlayMode getDefaultPlayMode(Context context){
        PlayMode val = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs != null) {
            val = PlayMode.valueOf(prefs.getString(PodcastPreferencesFragment.PPREF_DEFAULT_PLAY_MODE, PlayMode.STREAM.name()));
        }
        return val;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace instead of add means that, when the activity is recreated, the restored fragment
        // is swapped out and only one copy remains.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The up arrow finishes this screen, and the item is still passed to super.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }
}
