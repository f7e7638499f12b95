/*
 * Computes the next run time of a schedule built from four int arrays: minutes, hours, days of
 * week and days of month. scheduleNext truncates the current time to the minute and passes it to
 * calculateNextSchedule. That method takes the time of day from findNextTime, then walks forward
 * one day at a time until both day sets match and the candidate is later than the start. If the
 * result falls on a later day than today, the time is reset to the first configured hour and
 * minute from findFirstTime. The arrays are expected in ascending order, which is how
 * NumberSetConvertor.parse returns them.
 */
package com.garnolor.adt.scheduler.scheduling;

import com.garnolor.adt.scheduler.model.ISchedulingStrategy;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.dqc.commons.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SortedSet;
import java.util.TreeSet;

public class CronScheduler implements ISchedulingStrategy {
	private int[] minute;
	private int[] hour;
	private int[] daysOfWeek;
	private int[] daysOfMonth;
	
	public CronScheduler() {
	}
	
	public CronScheduler(int[] minute, int[] hour, int[] daysOfWeek, int[] daysOfMonth) {
	    // The constructor passes each array through ArrayUtil.cloneArray, while the setters below
	    // store the given array reference as it is.
	    this.minute = (int[]) ArrayUtil.cloneArray(minute);
	    this.hour = (int[]) ArrayUtil.cloneArray(hour);
	    this.daysOfWeek = (int[]) ArrayUtil.cloneArray(daysOfWeek);
	    this.daysOfMonth = (int[]) ArrayUtil.cloneArray(daysOfMonth);
	}
	
	public Date scheduleNext() {
        Date lastSchedule = new Date();
        Date lastRoundMinutes = DateUtil.dateTrunc(lastSchedule, Calendar.MINUTE);
        return calculateNextSchedule(lastRoundMinutes);
    }
    
    /**
     * Returns the first entry strictly greater than nowMin, so the current minute is never picked;
     * in an ascending array that is the next later minute, and -1 means none is left in this hour.
     */
    private int findNextMinute(int nowMin, int mins[]) {        
        for (int min : mins)
            if (min > nowMin) return min;
        return -1;
    }

    /**
     * Unlike findNextMinute, an equal value is accepted, so the current hour qualifies; -1 means
     * no configured hour is left today.
     */
    private int findNextHour(int nowHour, int hours[]) {        
        for (int hr : hours)
            if (hr >= nowHour) return hr;
        return -1;
    }

    /**
     * Vypocte nejblizsi cas vykonani jobu od aktualniho
     * @param  minutes  konfigurace minut
     * @param  hours  konfigurace hodin
     * @return ac skonfigurovany cas (dvojice hour+min)
     */
    private int[] findNextTime(int hours[], int minutes[], Date now) {
        int nowMins = DateUtil.datePart(now, Calendar.MINUTE);
        int nowHours = DateUtil.datePart(now, Calendar.HOUR_OF_DAY);

        // Example with minutes {0,30} and hours {8,12}: at 12:40 no minute is greater than 40, so
        // nextMinute becomes 0 and the hour moves to 13. No hour is at least 13, so nextHour wraps
        // to 8. Because 8 differs from 13, the minute is reset to 0, giving {8,0}. At 8:10 the
        // result is {8,30}.
        int nextMinute = findNextMinute(nowMins, minutes);         
        if (nextMinute < 0) {
            nextMinute = minutes[0];
            nowHours++;
            if (nowHours > 23) nowHours = 0;
        }                    
        int nextHour = findNextHour(nowHours, hours);
        if (nextHour < 0)
            nextHour = hours[0];
        // When the chosen hour is not the current one, the earliest configured minute is used
        // rather than the one found relative to the current minute.
        if (nextHour != nowHours)
            nextMinute = minutes[0];        
        return new int[] { nextHour, nextMinute };        
    }
    
    private int[] findFirstTime(int hours[], int minutes[]) {        
        return new int[] { hours[0], minutes[0] };        
    }
    
    public Date calculateNextSchedule(Date startDate) {
        // With an empty day array no day can ever match, so null is returned before the
        // day-walking loop, which would otherwise never end.
        if ((daysOfMonth.length == 0) || (daysOfWeek.length == 0)) {
            return null;
        }

        SortedSet<Integer> setOfDaysInWeek = new TreeSet<Integer>();
        SortedSet<Integer> setOfDaysInMonth = new TreeSet<Integer>();

        for (int i = 0; i < daysOfWeek.length; ++i) {
            setOfDaysInWeek.add(czToUsDay(daysOfWeek[i]));
        }
        for (int i = 0; i < daysOfMonth.length; ++i) {
            setOfDaysInMonth.add(daysOfMonth[i]);
        }

        GregorianCalendar gc = new GregorianCalendar();
        GregorianCalendar gcStart = new GregorianCalendar();
        gc.setTime(startDate);
        gcStart.setTime(startDate);
        // nuluje sekundy a milisekundy
        gc.set(GregorianCalendar.MILLISECOND, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        
        Date now=new Date();
        Date today=DateUtil.dateTrunc(now, Calendar.DAY_OF_MONTH);
        
        // The time of day is derived from the current clock, not from startDate; only the date of
        // the candidate comes from startDate.
        int nextTime[]=findNextTime(hour, minute, now);
        gc.set(GregorianCalendar.HOUR_OF_DAY, nextTime[0]);
        gc.set(GregorianCalendar.MINUTE, nextTime[1]);
        
        // Each pass moves one day forward and keeps the time. The candidate must match a
        // configured day of month and day of week and be strictly after startDate, so a time equal
        // to the start is skipped.
        while (!setOfDaysInMonth.contains(gc.get(GregorianCalendar.DAY_OF_MONTH))
                || !setOfDaysInWeek.contains(gc.get(GregorianCalendar.DAY_OF_WEEK))
                || !gcStart.before(gc)) {
            gc.add(GregorianCalendar.DAY_OF_MONTH, 1);
        }
        
        // kdyz se jedna o dalsi den, pouzij misto nalezeneho pro den cas prvni
        Date nextRun=gc.getTime();
        Date dayNextRun=DateUtil.dateTrunc(nextRun, Calendar.DAY_OF_MONTH);
        if (dayNextRun.getTime()>today.getTime()) {
            // With ascending arrays, hours[0] and minutes[0] are the earliest run time of any day;
            // the date is cut to midnight and that hour and minute are added.
            int minTime[]=findFirstTime(hour, minute);
            nextRun=DateUtil.dateTrunc(nextRun, Calendar.DAY_OF_MONTH); // vynuluje cas
            nextRun=DateUtil.datetimeAdd(nextRun, minTime[0], Calendar.HOUR_OF_DAY);
            nextRun=DateUtil.datetimeAdd(nextRun, minTime[1], Calendar.MINUTE);
        }
        return nextRun;
    }

    private int czToUsDay(int czDay) {
        // Each Calendar weekday constant maps to the following day, with Saturday wrapping to
        // Sunday. A configured 1 (Calendar.SUNDAY) therefore matches Monday, and 7 matches Sunday.
        // Any value outside 1 to 7 throws IllegalStateException.
        switch (czDay) {
            case Calendar.MONDAY:
                return Calendar.TUESDAY;
            case Calendar.TUESDAY:
                return Calendar.WEDNESDAY;
            case Calendar.WEDNESDAY:
                return Calendar.THURSDAY;
            case Calendar.THURSDAY:
                return Calendar.FRIDAY;
            case Calendar.FRIDAY:
                return Calendar.SATURDAY;
            case Calendar.SATURDAY:
                return Calendar.SUNDAY;
            case Calendar.SUNDAY:
                return Calendar.MONDAY;
            default:
                throw new IllegalStateException("invalid day of week: " + czDay);
        }
    }

    public int[] getDaysOfMonth() {
        return daysOfMonth;
    }

    public void setDaysOfMonth(int[] daysOfMonth) {
        this.daysOfMonth = daysOfMonth;
    }

    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(int[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public int[] getHour() {
        return hour;
    }

    public void setHour(int[] hour) {
        this.hour = hour;
    }

    public int[] getMinute() {
        return minute;
    }

    public void setMinute(int[] minute) {
        this.minute = minute;
    }

}
