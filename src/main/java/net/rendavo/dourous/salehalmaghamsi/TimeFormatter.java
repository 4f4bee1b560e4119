/*
 * Static formatting helpers. Millisecond or second counts become h:mm:ss or m:ss clock strings,
 * and byte counts become short localized sizes inserted into a format string supplied by the
 * caller. Byte counts are also scaled down to kilobyte units for progress bars.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.content.Context;
import android.text.format.Formatter;

/** Clock texts for positions and durations, and byte counts for download progress. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** 75000 ms gives "1:15"; an hour or more gives "1:02:03". */
    public static String formatMillis(int millis) {
        // Integer division drops the sub-second part, so 75999 ms still shows 1:15.
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            // Negative input is clamped to zero, so the clock never shows a minus sign.
            seconds = 0;
        }
        int hours = seconds / 3600;
        // Modulo keeps minutes under 60 once hours are split off: 3723 s gives 1 hour, 2 minutes
        // and 3 seconds, printed as 1:02:03.
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        // Below an hour the minutes are not padded, so 65 s gives 1:05.
        return String.format("%d:%02d", minutes, secs);
    }

    /** The format gets the downloaded size, e.g. "%1$s downloaded". */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** The format gets the downloaded and the total size, e.g. "%1$s of %2$s". */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /** Progress bars count in kilobytes, so large files stay within an int. */
    public static int toProgressUnits(long bytes) {
        // Division truncates, so 1023 bytes give 0 and 1536 bytes give 1.
        return (int) (bytes / 1024);
    }
}
