/*
 * Holds the schedule retention enums and two lookup tables built once at class load: the set of
 * types that get a clock-computed next run, and a priority rank per type for settling runs that
 * coincide. Both tables are unmodifiable, so a caller trying to change them gets
 * UnsupportedOperationException.
 */
package com.company.product.services.job.management.core.scheduling;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Constants of the job schedules that keep their recovery points by retention (schedule
 * retention). The constants are stored by ordinal: add new ones only at the end.
 */
public final class JobScheduleConstants {

    public enum ScheduleRetentionType {
        NONE,
        WEEKLY,
        MONTHLY,
        YEARLY,
        PERIODIC,
        /**
         * Like NONE, left out of HAVE_NEXT_RUN_SCHEDULE_RETENTION.
         */
        RUN_AFTER_JOB
    }

    public enum CustomKeepSavepointType {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }

    /**
     * The schedule retention types whose runs are computed from the clock; RUN_AFTER_JOB runs
     * when another job ends.
     */
    public static final Set<ScheduleRetentionType> HAVE_NEXT_RUN_SCHEDULE_RETENTION = Collections.unmodifiableSet(EnumSet.of(
            ScheduleRetentionType.WEEKLY, ScheduleRetentionType.MONTHLY, ScheduleRetentionType.YEARLY, ScheduleRetentionType.PERIODIC));

    /**
     * When two schedules would run at the same time, the one with the higher number wins: a
     * yearly run outranks a monthly one, a monthly one a weekly one, and so on.
     */
    public static final Map<ScheduleRetentionType, Integer> SCHEDULE_RETENTION_TYPE_PRIORITY;

    static {
        // Every type has an entry, so a lookup by any type never returns null; for example, a
        // PERIODIC run (2) wins over a RUN_AFTER_JOB run (1), and any type wins over NONE (0).
        Map<ScheduleRetentionType, Integer> priority = new EnumMap<>(ScheduleRetentionType.class);
        priority.put(ScheduleRetentionType.NONE, 0);
        priority.put(ScheduleRetentionType.RUN_AFTER_JOB, 1);
        priority.put(ScheduleRetentionType.PERIODIC, 2);
        priority.put(ScheduleRetentionType.WEEKLY, 3);
        priority.put(ScheduleRetentionType.MONTHLY, 4);
        priority.put(ScheduleRetentionType.YEARLY, 5);
        SCHEDULE_RETENTION_TYPE_PRIORITY = Collections.unmodifiableMap(priority);
    }

    /**
     * Private, so the class is never instantiated.
     */
    private JobScheduleConstants() {
    }
}
