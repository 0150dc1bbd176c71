/*
 * Splits seconds into hours, minutes and seconds with US digits: 3725 gives "1:02:05" and 65 gives
 * "1:05".
 */
package com.syratec;

import java.util.Locale;

/** Shows a playback position. */
final class TimeFormatter {
    /** "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }
}
