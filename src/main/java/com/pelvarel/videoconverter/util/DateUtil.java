package com.pelvarel.videoconverter.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates as text for names and lists, day distances, and a simple stopwatch. */
public class DateUtil {
    private static long timingStart = 0L;

    public static Date now() {
        return new Date();
    }

    /** readable: "2024-05-01 13:45:30"; otherwise the file-name form "20240501134530". */
    public static String format(Date date, boolean readable) {
        String pattern = readable ? "yyyy-MM-dd HH:mm:ss" : "yyyyMMddHHmmss";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** A media store date (seconds since the epoch) as "yyyy-MM-dd HH:mm". */
    public static String formatDate(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(seconds * 1000L));
    }

    /** Today in the given pattern, e.g. "yyyy-MM-dd". */
    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** Whole days from from to to (both in pattern): 0 the same day, 1 the day before; -1 if unparsable. */
    public static long getDaysBetween(String from, String to, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        try {
            long diff = format.parse(to).getTime() - format.parse(from).getTime();
            // Rounded, so a day of 23 or 25 hours (daylight saving) still counts as one.
            return Math.round(diff / 86400000.0);
        } catch (ParseException e) {
            return -1;
        }
    }

    public static void startTiming() {
        timingStart = System.currentTimeMillis();
    }

    /** Milliseconds since the last startTiming. */
    public static long getElapsedTime() {
        return System.currentTimeMillis() - timingStart;
    }
}
