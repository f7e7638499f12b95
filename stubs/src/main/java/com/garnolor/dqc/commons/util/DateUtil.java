// Stand-in for the host platform's date helpers: US date text (MM/dd/yyyy HH:mm:ss), truncation, parts, adding.
package com.garnolor.dqc.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    /** The US date format used for display and in history files. */
    public static final String US_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    private DateUtil() {
    }

    /** Formats in {@link #US_DATE_FORMAT}; null gives null. */
    public static String formatUsDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(US_DATE_FORMAT, Locale.US).format(date);
    }

    /** Parses text written by {@link #formatUsDate}; null gives null; bad text throws IllegalArgumentException. */
    public static Date parseUsDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(US_DATE_FORMAT, Locale.US);
            f.setLenient(false);
            return f.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid date '" + text + "' (expected " + US_DATE_FORMAT + ")", e);
        }
    }

    /**
     * Cuts the date down to the given Calendar field: every finer field is cleared
     * (e.g. MINUTE clears seconds and milliseconds, DAY_OF_MONTH clears the time of day). Null gives null.
     */
    public static Date dateTrunc(Date date, int field) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        switch (field) {
            case Calendar.YEAR:
                c.set(Calendar.MONTH, Calendar.JANUARY);
                // fall through
            case Calendar.MONTH:
                c.set(Calendar.DAY_OF_MONTH, 1);
                // fall through
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK:
                c.set(Calendar.HOUR_OF_DAY, 0);
                // fall through
            case Calendar.HOUR_OF_DAY:
            case Calendar.HOUR:
                c.set(Calendar.MINUTE, 0);
                // fall through
            case Calendar.MINUTE:
                c.set(Calendar.SECOND, 0);
                // fall through
            case Calendar.SECOND:
                c.set(Calendar.MILLISECOND, 0);
                break;
            case Calendar.MILLISECOND:
                break;
            default:
                throw new IllegalArgumentException("unsupported calendar field " + field);
        }
        return c.getTime();
    }

    /** The value of a Calendar field of the date, e.g. datePart(d, Calendar.MINUTE). */
    public static int datePart(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }

    /** The date moved by amount units of the Calendar field. */
    public static Date datetimeAdd(Date date, int amount, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
