/*
 * Exercises a DateUtil bound to a locale and time zone. It covers parsing and formatting fixed
 * patterns, day and month arithmetic across daylight-saving changes, clock-time helpers, and the
 * null returned for bad input. Instances are cached, so asking again with an equal locale and zone
 * returns the same object.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {
    private final DateUtil du = DateUtil.getInstance(Locale.US, TimeZone.getTimeZone("Asia/Tokyo"));

    @Test
    public void formatsParsesAndShiftsDatesInItsZone() {
        assertSame(du, DateUtil.getInstance(Locale.US, TimeZone.getTimeZone("Asia/Tokyo")));
        Date t = du.fromYYYY_MM_DD_HH_MM_SS_SSS("2024-02-28 23:30:15.250");
        // The stamp is read as local time in a zone nine hours ahead of UTC, so the epoch value is
        // that of 14:30:15.250 UTC.
        assertEquals(1709130615250L, t.getTime());
        assertEquals("2024-02-28 23:30:15", du.toYYYY_MM_DD_HH_MM_SS(t));
        assertEquals("20240228", du.toYYYYMMDD(t));
        assertEquals("23:30", du.toHH_MM(t));
        // a short stamp is completed from "1970-01-01 00:00:00.000"
        assertEquals("2024-03-05 07:00:00.000", du.toYYYY_MM_DD_HH_MM_SS_SSS(du.fromYYYY_MM_DD_HH_MM_SS_SSS("2024-03-05 07")));
        // Adding two days crosses the leap day, so the month changes.
        assertEquals("2024-03-01", du.addDateYY_MM_DD("2024-02-28", 2));
        DateUtil ny = DateUtil.getInstance(Locale.US, TimeZone.getTimeZone("America/New_York"));
        // Calendar days are added rather than multiples of 24 hours, so the result lands on the
        // next date even when clocks fall back.
        assertEquals("2023-11-06", ny.addDateYY_MM_DD("2023-11-05", 1)); // a 25-hour day
        assertEquals("2024-03-10", ny.addDateYY_MM_DD("2024-03-11", -1)); // back over a 23-hour day
        assertEquals("2024-02-29", du.YYYYMMDDtoYYYY_MM_DD("20240229"));
        // toDate cuts the time back to midnight in the instance's zone.
        assertEquals("2024-02-28 00:00:00", du.toYYYY_MM_DD_HH_MM_SS(du.toDate(t)));
        assertEquals("2024-03-28", du.toYYYY_MM_DD(du.addMonth(t, 1)));
        // The day of the given instant is kept and its clock time is replaced by 06:05 in the
        // zone.
        long today = du.getTimeOfToday(t.getTime(), 6, 5);
        assertEquals("2024-02-28 06:05:00", du.toYYYY_MM_DD_HH_MM_SS(new Date(today)));
        // One day more is exactly 86400000 ms here because this zone has no daylight saving.
        assertEquals(today + 86400000L, du.getTimeOfTodayPlusDays(t.getTime(), 1, 6, 5));
        // 26*3600+189 seconds is 26 h, 3 min and 9 s, and the hours are not wrapped at 24.
        assertEquals("26:03:09", du.secToTimeString(26 * 3600 + 189));
        // Single digits are padded with a leading zero.
        assertEquals("0705", du.HH_MM_to_HHMM("7", "5"));
    }

    @Test
    public void badInputGivesNull() {
        assertNull(du.fromYYYY_MM_DD("28.02.2024"));
        assertNull(du.addDateYY_MM_DD("x", 1));
        assertNull(du.YYYY_MM_DDtoYYYYMMDD("2024/02/28"));
        assertNull(du.fromYYYY_MM_DD_HH_MM_SS_SSS("noon"));
        assertNull(du.toYYYY_MM_DD(null));
        // Hours must be 0 to 23 and minutes 0 to 59. Anything outside that, or any non-digit,
        // yields null.
        assertNull(du.HH_MM_to_HHMM("24", "00"));
        assertNull(du.HH_MM_to_HHMM("12", "60"));
        assertNull(du.HH_MM_to_HHMM("1x", "00"));
    }
}
