package com.garnolor.adt.scheduler;

import com.garnolor.adt.scheduler.scheduling.CronScheduler;
import com.garnolor.adt.scheduler.scheduling.CronSchedulerStrategyFactory;
import org.junit.jupiter.api.Test;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/** Next run times of "MIN HOUR WEEKDAY MONTHDAY" definitions, checked against a minute-by-minute search. */
class CronSchedulerTest {

    @Test
    void nextRunIsTheFirstMatchingMinuteAfterNow() throws Exception {
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.MINUTE), h = now.get(Calendar.HOUR_OF_DAY);
        // same hour, earlier minute (wraps to the next hour), earlier hour (next day), weekday with day of month, lists and ranges
        String[] defs = {"* * * *", ((m + 59) % 60) + " * * *", m + " " + ((h + 23) % 24) + " * *", "0 12 1 13", "0,30 8-17 1-5 *"};
        for (String def : defs) {
            CronScheduler cron = CronSchedulerStrategyFactory.createScheduler(def);
            Date before = new Date();
            Date next = cron.scheduleNext();
            Date after = new Date();
            // scheduleNext may cross a minute boundary, so either the match after before or the
            // one after after is accepted.
            Date expected = firstMatch(before, cron);
            if (!expected.equals(next)) {
                expected = firstMatch(after, cron);
            }
            assertEquals(expected, next, def);
        }
        // lists and ranges give sorted sets; weekday 1 is Monday and it must hold together with the day of month
        CronScheduler cron = CronSchedulerStrategyFactory.createScheduler("0 12 1 13");
        Calendar c = Calendar.getInstance();
        c.setTime(cron.scheduleNext());
        assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(13, c.get(Calendar.DAY_OF_MONTH));
        // Lists and ranges merge into one sorted set: 12,5,10-11 gives 5,10,11,12.
        assertArrayEquals(new int[] {5, 10, 11, 12}, CronSchedulerStrategyFactory.createScheduler("12,5,10-11 * * *").getMinute());
        assertEquals(24, CronSchedulerStrategyFactory.createScheduler("0 * * *").getHour().length);
    }

    @Test
    void badDefinitionsAreSyntaxErrors() {
        // Out of range values, a reversed range, a double range, text, a step, fewer than four
        // fields and an empty definition all fail.
        String[] bad = {"60 * * *", "* 24 * *", "* * 0 *", "* * 8 *", "* * * 0", "* * * 32", "5-3 * * *", "1-2-3 * * *",
                "x * * *", "*/5 * * *", "0 12", ""};
        for (String def : bad) {
            assertThrows(ParseException.class, () -> CronSchedulerStrategyFactory.createScheduler(def), def);
        }
    }

    /** The first whole minute after from that matches all four sets (weekday 1 = Monday ... 7 = Sunday). */
    private static Date firstMatch(Date from, CronScheduler cron) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        // Seconds and milliseconds are cleared so the first add lands on the next whole minute
        // strictly after from.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (true) {
            c.add(Calendar.MINUTE, 1);
            // Maps Calendar's SUNDAY=1..SATURDAY=7 to Monday=1..Sunday=7: MONDAY (2) gives 7%7+1=1
            // and SUNDAY (1) gives 6%7+1=7.
            int weekday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            if (!in(cron.getDaysOfMonth(), c.get(Calendar.DAY_OF_MONTH)) || !in(cron.getDaysOfWeek(), weekday)) {
                // A day that fails is skipped whole: 23:59 plus the next minute is 00:00 of the
                // next day. The loop ends only when some minute matches.
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
            } else if (in(cron.getHour(), c.get(Calendar.HOUR_OF_DAY)) && in(cron.getMinute(), c.get(Calendar.MINUTE))) {
                return c.getTime();
            }
        }
    }

    private static boolean in(int[] set, int value) {
        for (int v : set) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
