/*
 * Inflates the preference screen from XML and keeps each ListPreference's summary showing its
 * selected entry. The change listener is registered only between onResume and onPause, so
 * summaries are updated only while the screen is in front.
 */
package com.garlenix.yassenmichary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The same key is read by PodcastPreferences.getDefaultPlayMode, so the two must match the key
     * in the XML.
     */
    public static final String PPREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
    private ListPreference playModePreference;
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference(PPREF_DEFAULT_PLAY_MODE);
    }


    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The summary is set here on every resume because the listener reports only changes made
        // after it is registered.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Keys that are not on this screen give null, which fails the instanceof check and is
        // ignored.
        Preference preference = findPreference(key);
        // Show the selected entry as summary of list preferences
        if(preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            listPref.setSummary(listPref.getEntry());
        }
    }

}
