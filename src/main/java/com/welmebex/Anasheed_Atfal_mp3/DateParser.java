/*
 * Tries a fixed list of SimpleDateFormat patterns in order and returns the first match that
 * consumes the whole trimmed text.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the date forms that feeds use. */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text is null or no pattern matches it whole. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        for (String pattern : PATTERNS) {
            // A new format is made for each pattern because SimpleDateFormat keeps state between
            // calls. Locale.US makes the day and month names parse in English on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The index check refuses partial matches: a valid date followed by extra words still
            // parses, but stops before the tail, so it is rejected.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
