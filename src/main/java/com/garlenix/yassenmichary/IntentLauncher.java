/*
 * Pairs a context with an intent so that the activity start can be passed around and fired later
 * by launch().
 */
package com.garlenix.yassenmichary;

import android.content.Context;
import android.content.Intent;

/**
 * An activity start held back until launch() is called, for example after an interstitial ad.
 */
public class IntentLauncher {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void launch() {
        context.startActivity(intent);
    }
}
