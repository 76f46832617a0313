/*
 * Turns server date strings into epoch milliseconds in a zero-offset zone, and returns 0 instead
 * of throwing when a string does not match the pattern.
 */
package com.draderix.eren1.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ParsingUtils {
    public static long parseDateTime(String strDateTime) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC+0"));
        long result = 0;
        try {
            Date d = format.parse(strDateTime);
            result = d.getTime();
        } catch (ParseException ignored) {
        }
        return result;
    }

    /**
     * Parses a bare time against the epoch day, so the result is the offset into a day; for
     * example, 00:01:00 gives 60000.
     */
    public static long parseTime(String strTime){
        DateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC+0"));
        long result = 0;
        try {
            Date d = format.parse(strTime);
            result = d.getTime();
        } catch (ParseException ignored) {
        }
        return result;
    }
}
