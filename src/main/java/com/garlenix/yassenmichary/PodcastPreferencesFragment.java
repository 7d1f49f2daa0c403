package com.garlenix.yassenmichary;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * While resumed, this fragment listens for preference changes and shows a changed list
 * preference's selected entry as its summary.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String PPREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
    private ListPreference playModePreference;
    @Override
    public final void a() {
        // This must run after super.onCreate has set up the preference manager, otherwise it
        // throws.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a.a(this.d_3, this.b());
        PreferenceManager preferenceManager = this.a;
        boolean changed = false;
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }

            preferenceManager.c = screen;
            changed = true;
        }

        if (changed && screen != null) {
            this.b = true;
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume dereferences this without a null check, so the screen must contain a preference
        // with this key.
        playModePreference = (ListPreference) this.b().c(PPREF_DEFAULT_PLAY_MODE);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Registered in onResume and unregistered here, so changes are handled only while the
        // fragment is resumed. The two calls must stay paired.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed on resume because changes made while paused never reached the
        // listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Keys with no matching preference, and preferences that are not list preferences, fail
        // the instanceof test and are ignored.
        Preference connectionPref = a(key);
        // Show the selected entry as summary of list preferences
        if(connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            listPref.a(listPref.f());
        }
    }

}
