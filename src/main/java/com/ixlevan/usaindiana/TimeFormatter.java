/*
 * Turns a millisecond count into clock text and drops the remainder: 3,725,000 ms is 3725 s,
 * giving "1:02:05", and 59,999 ms gives "0:59".
 */
package com.ixlevan.usaindiana;

import java.util.Locale;

/** Formats a playback position. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour. */
    static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
