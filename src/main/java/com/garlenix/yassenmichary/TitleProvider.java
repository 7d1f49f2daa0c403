/*
 * Resolves a screen's class name through ActivityHelper, prefixes it with this package and asks
 * the PackageManager for that activity's label.
 */
package com.garlenix.yassenmichary;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens.
 */
public final class TitleProvider {

    private TitleProvider() {
    }

    /**
     * The label of the screen at index in R.array.activity_000_classes; the app's name when index
     * is outside the array (-1 = no screen).
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String className = ActivityHelper.getActivityName(context, index);
        // An empty name skips the lookup and falls through to the app's label.
        if (className.length() > 0) {
            try {
                return pm.getActivityInfo(new ComponentName(context,
                        TitleProvider.class.getPackage().getName() + "." + className), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A name not declared as an activity is logged, and the app's label is used
                // instead.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
