package com.dortaro.moca.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * File name, date and calendar helpers.
 */
public class MOCAUtils {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static String sanitizeFileName(String name) {
        // E.g. "a b/c.txt" becomes "a_b_c.txt".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Parses a timestamp in epoch milliseconds given as a string; null when it is not a number.
     */
    public static Date getDateFromStringTimestamp(String timestamp) {
        try {
            // trim allows surrounding whitespace; a null or non-numeric timestamp gives null.
            return new Date(Long.parseLong(timestamp.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calendar days (local time) from the first date to the second.
     */
    public static long daysSinceEraBetween(Date from, Date to) {
        return daysSinceEra(to) - daysSinceEra(from);
    }

    /**
     * Calendar weeks, starting on Monday, from the first date to the second.
     */
    public static long weeksSinceEraBetween(Date from, Date to) {
        // the era began on a Thursday: 3 days after it is the first Monday
        return Math.floorDiv(daysSinceEra(to) + 3, 7) - Math.floorDiv(daysSinceEra(from) + 3, 7);
    }

    /**
     * Calendar months from the first date to the second.
     */
    public static long monthsSinceEraBetween(Date from, Date to) {
        return monthsSinceEra(to) - monthsSinceEra(from);
    }

    private static long daysSinceEra(Date d) {
        long t = d.getTime();
        // The zone offset is added first so days split at local midnight; floorDiv puts -1 ms in
        // day -1, not day 0.
        return Math.floorDiv(t + TimeZone.getDefault().getOffset(t), DAY_MS);
    }

    private static long monthsSinceEra(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Year times 12 plus month index, so December to January of the next year counts as 1.
        return c.get(Calendar.YEAR) * 12L + c.get(Calendar.MONTH);
    }
}
