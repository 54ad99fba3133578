/*
 * Helpers for tracker offset strings: two regexes, applied after trimming, tell clock-style
 * offsets from percentages, and a parser turns a clock offset into milliseconds.
 */
package com.nordelin.common.util;

import java.util.regex.Pattern;

public class Strings {
    /**
     * VAST time offsets: HH:MM:SS or HH:MM:SS.mmm
     */
    private static final Pattern ABSOLUTE_TRACKER_PATTERN = Pattern.compile("\\d{1,2}:\\d{2}:\\d{2}(\\.\\d{1,3})?");
    /**
     * One to three digits with an optional fraction, then a percent sign ending the string, such
     * as "25%" or "12.5%".
     */
    private static final Pattern PERCENTAGE_TRACKER_PATTERN = Pattern.compile("\\d{1,3}(\\.\\d+)?%");

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isAbsoluteTracker(String string) {
        return string != null && ABSOLUTE_TRACKER_PATTERN.matcher(string.trim()).matches();
    }

    public static boolean isPercentageTracker(String string) {
        return string != null && PERCENTAGE_TRACKER_PATTERN.matcher(string.trim()).matches();
    }

    /**
     * @return the offset in milliseconds, e.g. "00:01:02.500" gives 62500
     */
    public static int parseAbsoluteOffset(String string) {
        // Expects input that isAbsoluteTracker accepts; anything else can throw while parsing.
        String[] parts = string.trim().split(":");
        double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
        // For "01:00:00.2": 3600 + 0 + 0.2 = 3600.2 seconds, times 1000 rounds to 3600200.
        return (int) Math.round(seconds * 1000);
    }
}
