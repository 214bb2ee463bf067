/*
 * Checks DateUtils formatting and day arithmetic, using the app's resources and the default time
 * zone. It covers the relative Dnes and Včera labels, Czech month names in the genitive, UTC ISO
 * stamps and signed day differences.
 */
package com.zenririx.android.zenririx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * Keeps the current time of day, so offsets of 0, −1 and 1 land on today, yesterday and
     * tomorrow.
     */
    private static Date daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear zeroes seconds and milliseconds, which the five-field set would otherwise keep
        // from the current time.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTime();
    }

    @Test
    public void todayAndYesterdayLabelsComeFromResources() {
        Context context = RuntimeEnvironment.getApplication();
        Date today = daysFromNow(0);
        Date yesterday = daysFromNow(-1);
        assertEquals("Dnes " + DateUtils.getFormattedTime(today), DateUtils.getFormattedShortDateTime(context, today));
        assertEquals("Včera " + DateUtils.getFormattedTime(yesterday), DateUtils.getFormattedShortDateTime(context, yesterday));
        // A date that is neither today nor yesterday gets the full date with no time.
        assertEquals("5. března 2020", DateUtils.getFormattedShortDateTime(context, date(2020, Calendar.MARCH, 5, 14, 30)));
    }

    @Test
    public void czechMonthNames() {
        assertEquals("1. ledna 2021 09:05", DateUtils.getFormattedFullDate(date(2021, Calendar.JANUARY, 1, 9, 5), true));
        // With false, the month is written as a number instead of a name.
        assertEquals("24. 12. 2021 18:00", DateUtils.getFormattedFullDate(date(2021, Calendar.DECEMBER, 24, 18, 0), false));
        assertEquals("18:00", DateUtils.getFormattedTime(date(2021, Calendar.DECEMBER, 24, 18, 0)));
    }

    @Test
    public void isoDatesAreInUtc() {
        // Both stamps end in Z and match in any default zone, because the instants are fixed.
        assertEquals("1970-01-01T00:00:00Z", DateUtils.getIsoDate(new Date(0)));
        assertEquals("2021-03-04T05:06:07Z", DateUtils.getIsoDate(new Date(1614834367000L)));
    }

    @Test
    public void dayChecksAndDifferences() {
        assertTrue(DateUtils.isToday(daysFromNow(0)));
        assertTrue(DateUtils.isYesterday(daysFromNow(-1)));
        assertTrue(DateUtils.isTomorrow(daysFromNow(1)));
        assertFalse(DateUtils.isToday(daysFromNow(-1)));
        long hour = 3600 * 1000L;
        // The expected values match whole days of elapsed time with the fraction dropped: 47 h
        // gives 1, 48 h gives 2 and −47 h gives −1.
        assertEquals(1, DateUtils.getDayDifference(new Date(0), new Date(47 * hour)));
        assertEquals(2, DateUtils.getDayDifference(new Date(0), new Date(48 * hour)));
        assertEquals(-1, DateUtils.getDayDifference(new Date(47 * hour), new Date(0)));
    }
}
