/*
 * Formats dates for display in a fixed Czech locale and classifies them relative to the current
 * day. The short formatter picks its pattern through isToday and isYesterday. Those checks compare
 * calendar year and day-of-year in the device's default time zone against a Calendar shifted by
 * whole days. Each method builds its own SimpleDateFormat, so no formatter instance is shared
 * between calls or threads. getDayDifference measures elapsed milliseconds, not calendar days.
 */
package com.zenririx.android.zenririx.utils;

import android.content.Context;

import com.zenririx.android.zenririx.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Today and yesterday get a localized word, a space and the 24-hour time, so 14:05 today gives
     * the _today string plus " 14:05". Any other date, including tomorrow, gets day, full month
     * name and year with no time.
     */
    public static String getFormattedShortDateTime(Context context, Date date) {
        SimpleDateFormat dateFormat;
        if (DateUtils.isToday(date)) {
            dateFormat = new SimpleDateFormat("HH:mm", DateUtils.getLocale());
            String formattedTime = dateFormat.format(date);
            return context.getString(R.string._today) + " " + formattedTime;
        } else if (DateUtils.isYesterday(date)) {
            dateFormat = new SimpleDateFormat("HH:mm", DateUtils.getLocale());
            String formattedTime = dateFormat.format(date);
            return context.getString(R.string._yesterday) + " " + formattedTime;
        } else {
            dateFormat = new SimpleDateFormat("d. MMMM yyyy", DateUtils.getLocale());
            return dateFormat.format(date);
        }
    }

    public static String getFormattedFullDate(Date date, boolean longMonth) {
        SimpleDateFormat format;
        if (longMonth) {
            format = new SimpleDateFormat("d. MMMM yyyy HH:mm", DateUtils.getLocale());
        } else {
            format = new SimpleDateFormat("d. M. yyyy HH:mm", DateUtils.getLocale());
        }
        return format.format(date);
    }

    /**
     * Because the formatter's zone is UTC, the X designator prints "Z" rather than a numeric
     * offset.
     */
    public static String getIsoDate(Date date) {
                /*
                Generates ISO 8601 date for input date in UTC
                 */
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    public static String getFormattedTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", DateUtils.getLocale());
        return format.format(date);
    }

    public static Locale getLocale() {
        return new Locale("cs", "cs");
    }

    /**
     * Any formatting exception yields an empty string instead of propagating. The z letter appends
     * the short name of the default time zone.
     */
    public static String getDateForEmail(Date date) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d.M., HH:mm:ss z", getLocale());
            return dateFormat.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Calendar.add rolls across month and year ends, so the last day of a year is compared against
     * day 1 of the next year. Both year and day-of-year must match.
     */
    public static boolean isTomorrow(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_MONTH, 1);
        return now.get(Calendar.YEAR) == c.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isYesterday(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_MONTH, -1);
        return now.get(Calendar.YEAR) == c.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) == c.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * TimeUnit.toDays truncates toward zero, so 47 hours gives 1 and -47 hours gives -1. An end
     * before the start gives a negative or zero result.
     */
    public static long getDayDifference(Date startDate, Date endDate) {
        long differenceInMilliseconds = endDate.getTime() - startDate.getTime();
        return TimeUnit.MILLISECONDS.toDays(differenceInMilliseconds);
    }
}
