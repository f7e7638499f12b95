/*
 * Counts notification jobs and their events and publishes the counts as health sensors: totals
 * since start, the last hour and the last day. newJob can run on any thread and only bumps atomic
 * counters, while update must be called periodically to roll those counters into the rings. About
 * once a minute, update moves the current-minute counts into a 60-slot hour ring. About every ten
 * minutes, it sums the ten newest hour slots into a 144-slot day ring. The sensor suppliers lock
 * the instance, as update does, so a sum never sees a ring half-advanced.
 */
package com.garnolor.adt.notification;

import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Retains basic statistics information about notifications processor.
 */
public class NotificationStatistics {

    //1 minute
    private static final int SENSOR_REFRESH_RATE = 60 * 1000;

    /**
     * Both intervals are in milliseconds, matching System.currentTimeMillis: 60 one-minute slots
     * span an hour, and 144 ten-minute slots span 24 hours.
     */
    private static final int HOUR_UPDATE_INTERVAL = 60 * 1000;
    private static final int DAY_UPDATE_INTERVAL = 10 * 60 * 1000;

    private AtomicLong sinceStartJobs = new AtomicLong();
    private AtomicLong sinceStartEvents = new AtomicLong();

    /**
     * These counters hold what arrived since the last hour-ring advance; update takes them with
     * getAndSet(0) so that increments from a concurrent newJob are not lost.
     */
    private AtomicLong currentMinuteJobs = new AtomicLong();
    private AtomicLong currentMinuteEvents = new AtomicLong();

    /**
     * hourPointer is the next slot to overwrite, so it always marks the oldest entry and
     * hourPointer - 1 the newest.
     */
    private long[] hourJobs = new long[60];
    private long[] hourEvents = new long[60];
    private int hourPointer;
    private long hourPointerMoveTime;

    private long[] dayJobs = new long[6 * 24];
    private long[] dayEvents = new long[6 * 24];
    private volatile int dayPointer;
    private long dayPointerMoveTime;

    /**
     * Constructor.
     */
    public NotificationStatistics() {
        this.hourPointerMoveTime = System.currentTimeMillis();
        this.dayPointerMoveTime = System.currentTimeMillis();
    }

    /**
     * Runs the refresh once right away so the sensor shows a value before its first scheduled
     * refresh; each refresh reports state OK with the supplier's current value.
     */
    public static void addValueSensor(ISensorGroupProvider sensorGroup, String id, String name,
            Supplier<Object> valueGetter) {

        ISensorProvider sensor = sensorGroup.createSensor(id, name);
        Runnable r = () -> {
            sensor.setState(HealthState.OK);
            sensor.setMessage("not.sensor.count", valueGetter.get());
        };
        sensor.setRefreshRunnable(SENSOR_REFRESH_RATE, r);
        r.run();
    }

    /**
     * Setup the sensors for the Health Checker.
     *
     * @param sensorGroup sensor group
     */
    public void setupSensors(ISensorGroupProvider sensorGroup) {

        addValueSensor(sensorGroup, "jobsSinceStart", "$#not.sensor.jobsSinceStart#$", sinceStartJobs::get);

        addValueSensor(sensorGroup, "eventsSinceStart", "$#not.sensor.eventsSinceStart#$", sinceStartEvents::get);

        // Adds the not-yet-rolled current-minute count, since the hour ring only holds completed
        // slots.
        addValueSensor(sensorGroup, "jobsLastHour", "$#not.sensor.jobsLastHour#$",
                () -> {
                    synchronized (NotificationStatistics.this) {
                        return sumArray(hourJobs) + currentMinuteJobs.get();
                    }
                }
        );

        addValueSensor(sensorGroup, "eventsLastHour", "$#not.sensor.eventsLastHour#$",
                () -> {
                    synchronized (NotificationStatistics.this) {
                        return sumArray(hourEvents) + currentMinuteEvents.get();
                    }
                }
        );

        // Only the day ring is summed, so counts newer than the last ten-minute advance are not
        // yet included.
        addValueSensor(sensorGroup, "jobsLastDay", "$#not.sensor.jobsLastDay#$",
                () -> {
                    synchronized (NotificationStatistics.this) {
                        return sumArray(dayJobs);
                    }
                }
        );


        addValueSensor(sensorGroup, "eventsLastDay", "$#not.sensor.eventsLastDay#$",
                () -> {
                    synchronized (NotificationStatistics.this) {
                        return sumArray(dayEvents);
                    }
                }
        );


    }

    private long sumArray(long[] array) {
        long sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum += array[i];
        }
        return sum;
    }

    /**
     * Notify new job received.
     *
     * @param eventCount number of notification events delivered with job received
     */
    public void newJob(int eventCount) {
        sinceStartJobs.incrementAndGet();
        sinceStartEvents.addAndGet(eventCount);
        currentMinuteJobs.incrementAndGet();
        currentMinuteEvents.addAndGet(eventCount);
    }

    /**
     * Update measurements.
     */
    public synchronized void update() {
        long now = System.currentTimeMillis();
        int hl = hourJobs.length;

        // The advance fires only when strictly more than the interval has passed, and at most one
        // slot moves per call; if update is called rarely, a long gap lands in a single slot.
        if (hourPointerMoveTime + HOUR_UPDATE_INTERVAL < now) {
            hourJobs[hourPointer] = currentMinuteJobs.getAndSet(0);
            hourEvents[hourPointer] = currentMinuteEvents.getAndSet(0);
            hourPointer = (hourPointer + 1) % hl;
            hourPointerMoveTime = now;
        }

        if (dayPointerMoveTime + DAY_UPDATE_INTERVAL < now) {
            long jobs = 0, events = 0;
            // Walks back from the newest slot; adding hl keeps the operand non-negative because
            // Java's % keeps the sign. For example, hourPointer = 3 gives slots 2, 1, 0, 59, … 53.
            for (int i = 0; i < 10; i++) {
                int p = (hl + hourPointer - i - 1) % hl;
                jobs += hourJobs[p];
                events += hourEvents[p];
            }

            dayJobs[dayPointer] = jobs;
            dayEvents[dayPointer] = events;
            dayPointer = (dayPointer + 1) % dayJobs.length;
            dayPointerMoveTime = now;
        }
    }

}
