package com.mivorio.dev137436.app336974;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as stored text, in one fixed form (UTC, yyyy-MM-dd HH:mm:ss), which sorts as it reads.
 */
public final class TimeUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private TimeUtils() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public static String now() {
        return format().format(new Date());
    }

    /** The time the text gives, or null for text in another form. */
    public static Date parse(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
