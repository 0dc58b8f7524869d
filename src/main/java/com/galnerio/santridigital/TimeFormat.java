/*
 * Turns a duration in milliseconds into clock text, dropping any part of a second.
 */
package com.galnerio.santridigital;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" when there are hours.
     */
    static String format(long millis) {
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        if (hours > 0) {
            // 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60L) % 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
