/*
 * Reads the theme and label of the application's manifest entry through the Context's
 * ApplicationInfo.
 */
package com.garlenix.yassenmichary;

import android.content.Context;

/**
 * Facts about the installed app.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme the manifest gives the application. */
    static int getThemeId(Context context) {
        // Gives 0 when the manifest sets no application theme.
        return context.getApplicationInfo().theme;
    }

    /** The app's name as the launcher shows it; the theme does not change it. */
    static CharSequence getName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
