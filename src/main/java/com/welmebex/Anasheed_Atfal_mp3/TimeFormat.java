/*
 * Turns millisecond and second counts into clock-style play times, and byte counts into short size
 * strings placed into a caller's format.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats play times and download sizes. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; 0 or less gives "0:00". */
    public static String format(int ms) {
        // Partial seconds are dropped. For example, 3,725,000 ms is 3725 s, giving h=1, m=2, s=5
        // and "1:02:05", while 59,999 ms gives "0:59".
        int seconds = ms <= 0 ? 0 : ms / 1000;
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String formatSeconds(int seconds) {
        return format(seconds * 1000);
    }

    public static String formatByteProgress(Context context, long done, long total, String format) {
        // format must take two string arguments: done first, then total.
        return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int scaleBytes(long bytes) {
        // Gives whole kibibytes, rounded down, e.g. 1,500 bytes gives 1; DownloadTest compares the
        // progress bar against these units.
        return (int) (bytes / 1024);
    }
}
