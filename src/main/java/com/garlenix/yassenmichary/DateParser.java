/*
 * Tries four fixed SimpleDateFormat patterns in turn on the trimmed text and returns the first
 * parse that succeeds.
 */
package com.garlenix.yassenmichary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of RSS feeds (pubDate), such as "Mon, 02 Jan 2017 10:00:00 +0000" or
 * "2 Jan 2017 10:00 GMT".
 */
public final class DateParser {
    // Day name and seconds are optional in RFC 822; Z also reads zone names such as GMT.
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm Z"
    };

    private DateParser() {
    }

    /** The date, or null when the text has none of the RFC 822 forms. */
    static Date parse(String text) {
        // A fresh SimpleDateFormat is made for each try, so no formatter instance is shared
        // between threads; Locale.US makes day and month names read as English on any device.
        for (String format : FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // not this form: try the next
            }
        }
        return null;
    }
}
