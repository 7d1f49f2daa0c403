/*
 * Turns millisecond and second counts into clock text, and turns byte counts into short size text
 * through Android's Formatter, filling format strings that the caller supplies.
 */
package com.garlenix.yassenmichary;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for times and byte sizes shown by the player screens.
 */
public class FormatUtils {

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int millis) {
        // Integer division drops the part below one second; for example 3,725,400 ms is 3725 s,
        // which is 1 hour, so the result is "1:02:05".
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    /** Fills format with the two sizes, e.g. "Downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        // Whole kilobytes of 1024 bytes, rounded down; for example 1,500,000 bytes gives 1464.
        return (int) (bytes / 1024);
    }
}
