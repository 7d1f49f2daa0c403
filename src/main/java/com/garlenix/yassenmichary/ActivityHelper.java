/*
 * Looks up a screen's class name by its position in a string-array resource, reading the array
 * again on every call.
 */
package com.garlenix.yassenmichary;

import android.content.Context;

/**
 * Names of the app's screens.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * The class name, relative to the package, of the screen at index in
     * R.array.activity_000_classes, or "" when index is outside the array (-1 = no screen).
     */
    static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Both bounds are checked, so -1 or an index past the end gives "" rather than an
        // exception; e.g. with 3 entries, index 3 gives "".
        return ((index >= 0) && (index < classes.length)) ? classes[index] : "";
    }
}
