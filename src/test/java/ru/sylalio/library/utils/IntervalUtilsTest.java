/*
 * Tests IntervalUtils under the real clock. getIntervals gives 48 "HH:MM" strings in half-hour
 * steps, starting at the current half hour and wrapping past midnight. convertIntervalToHH_MM
 * turns the two quick choices into a "HH:MM - HH:MM" range that starts now, and returns any other
 * choice unchanged.
 */
package ru.sylalio.library.utils;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import ru.sylalio.library.AppTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The call times offered to the operator: half hours from now, and the two quick choices as ranges. */
@RunWith(AppTestRunner.class)
public class IntervalUtilsTest {

    @Test
    public void aDayOfHalfHoursStartsWithTheCurrentOne() {
        // The clock is read before and after the call because the half hour can change in between;
        // the first interval has to match one of the two reads.
        int before = halfHour(Calendar.getInstance());
        String[] intervals = IntervalUtils.getIntervals();
        int after = halfHour(Calendar.getInstance());

        assertEquals(48, intervals.length);
        int first = minutes(intervals[0]);
        assertTrue(first == before || first == after);
        for (int i = 0; i < intervals.length; i++) {
            assertTrue(intervals[i], intervals[i].matches("\\d\\d:[03]0"));
            // Each step adds 30 minutes modulo 1440, so after a first interval of 23:30 the second
            // is 00:00.
            assertEquals((first + 30 * i) % (24 * 60), minutes(intervals[i]));
        }
    }

    @Test
    public void theQuickChoicesBecomeRangesFromNowOthersStayAsChosen() {
        assertEquals(15, length(IntervalUtils.convertIntervalToHH_MM("В течение 15 минут")));
        assertEquals(60, length(IntervalUtils.convertIntervalToHH_MM("В течение часа")));
        assertEquals("10:00 - 12:30", IntervalUtils.convertIntervalToHH_MM("10:00 - 12:30"));

        // hours and minutes have two digits: a zone where it is now about 05:03
        TimeZone zone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int minutesNow = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // The offset is 05:03 minus the current UTC time, so the local time becomes about 05:03.
        // The 15-minute range must then print single-digit hours and minutes with a leading zero,
        // for example 05:03 - 05:18.
        TimeZone.setDefault(new SimpleTimeZone((5 * 60 + 3 - minutesNow) * 60_000, "test"));
        try {
            String range = IntervalUtils.convertIntervalToHH_MM("В течение 15 минут");
            assertTrue(range, range.matches("05:0\\d - 05:[12]\\d"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static int halfHour(Calendar now) {
        return now.get(Calendar.HOUR_OF_DAY) * 60 + (now.get(Calendar.MINUTE) < 30 ? 0 : 30);
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Minutes from the start to the end of an "H:M - H:M" range, across midnight too. */
    private static int length(String range) {
        String[] ends = range.split(" - ");
        // Adding a full day before the modulo keeps a range across midnight positive: 23:50 -
        // 00:05 gives (5 - 1430 + 1440) % 1440 = 15.
        return (minutes(ends[1]) - minutes(ends[0]) + 24 * 60) % (24 * 60);
    }
}
