/*
 * Tries a fixed list of date patterns in turn and returns the first result that parses.
 */
package net.rendavo.dourous.salehalmaghamsi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates of feed items (RFC 822, as RSS writes them). */
public final class DateParser {
    /**
     * Order matters: SimpleDateFormat may stop before the end of the text, so the date-only
     * pattern comes last and cannot cut off an ISO time.
     */
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /** Returns null for a missing or unreadable date. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            try {
                // A new formatter for each attempt, since SimpleDateFormat is not thread-safe.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
