package com.mivorio.dev137436.app336974;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, for example 75000 as 1:15; a negative position is 0:00. */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
