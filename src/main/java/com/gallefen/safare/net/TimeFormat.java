/*
 * Splits milliseconds into whole hours, minutes and seconds, dropping the remainder and treating
 * negatives as zero. For example, 3725000 gives 3725 s, which is 1 h, 2 min and 5 s, printed
 * 1:02:05. Locale.US keeps the digits ASCII.
 */
package com.gallefen.safare.net;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on; 61000 gives "1:01".
     */
    public static String format(int milliseconds) {
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
