/*
 * Turns a space-separated definition of at least four fields into a CronScheduler. The fields are
 * minutes (0-59), hours (0-23), days of week (1-7) and days of month (1-31), and
 * NumberSetConvertor.parse expands each one within its range. For example, "0,30 8-17 1-5 *" gives
 * minutes {0,30}, hours 8 to 17, week days 1 to 5 and every day of the month.
 */
package com.garnolor.adt.scheduler.scheduling;

import com.garnolor.dqc.commons.util.StringUtil;

import java.text.ParseException;

public class CronSchedulerStrategyFactory {
    private static final int RANGE_MINUTE_FROM = 0;

    private static final int RANGE_MINUTE_TO = 59;

    private static final int RANGE_HOUR_FROM = 0;

    private static final int RANGE_HOUR_TO = 23;

    private static final int RANGE_WEEK_FROM = 1;

    private static final int RANGE_WEEK_TO = 7;

    private static final int RANGE_MONTH_FROM = 1;

    private static final int RANGE_MONTH_TO = 31;

    private static int[] parseMultipleValues(String value, int start, int stop) throws ParseException {
        return NumberSetConvertor.parse(value, start, stop);
    }

    /**
     * Fewer than four fields is a syntax error; fields past the fourth are not read. An empty
     * field gives an empty array and so no next run.
     */
    public static CronScheduler createScheduler(String schedulingDefinition) throws ParseException {
        String parts[] = StringUtil.split(schedulingDefinition, ' ');
        if (parts.length < 4) {
            // The error offset is 0 here, whatever part of the definition is wrong.
            throw new ParseException("illegal specification: '" + schedulingDefinition + "'", 0);
        }
        int minute[] = null, hour[] = null, week[] = null, month[] = null;
        
        if (parts.length > 0) {
            minute = parseMultipleValues(parts[0], RANGE_MINUTE_FROM, RANGE_MINUTE_TO);
        }
        if (parts.length > 1) {
            hour = parseMultipleValues(parts[1], RANGE_HOUR_FROM, RANGE_HOUR_TO);
        }
        if (parts.length > 2) {
            // Week values are Calendar weekday constants, which CronScheduler shifts by one day
            // before matching.
            week = parseMultipleValues(parts[2], RANGE_WEEK_FROM, RANGE_WEEK_TO);
        }
        if (parts.length > 3) {
            month = parseMultipleValues(parts[3], RANGE_MONTH_FROM, RANGE_MONTH_TO);
        }

        return new CronScheduler(minute, hour, week, month);
    }

}
