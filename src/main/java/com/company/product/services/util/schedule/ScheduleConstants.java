/*
 * Shared constants of schedules: the schedule kinds, the units and choices they use, and the bit
 * mask of days. It holds constants only, and the private constructor prevents instances.
 */
package com.company.product.services.util.schedule;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class ScheduleConstants {

    private ScheduleConstants() {
    }

    /**
     * DAILY runs on the days of the mask "on", every "every" weeks; PERIODICALLY runs every
     * "every" units within the days of the mask and the time window; MONTHLY_YEARLY runs on a day
     * of a month (month 0: every month); TRIGGER runs after another item's run.
     */
    public enum ScheduleType {
        /**
         * Neither NONE nor TRIGGER is in HAVE_NEXT_RUN, so neither gets runs computed from the
         * clock.
         */
        NONE,
        DAILY,
        WEEKLY,
        MONTHLY,
        YEARLY,
        MONTHLY_YEARLY,
        PERIODICALLY,
        TRIGGER
    }

    public enum EveryType {
        SECOND,
        MINUTE,
        HOUR,
        DAY
    }

    /**
     * Which day of the month: the first to fourth or the last given day of the week, or the day
     * of the month itself.
     */
    public enum MonthlyEveryType {
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        LAST,
        DAY
    }

    public enum TriggerRunType {
        IMMEDIATELY,
        DELAYED
    }

    public enum TriggerEvent {
        RUN_SUCCESS,
        RUN_FAILURE,
        RUN_STOP
    }

    public enum FIRST_DAY_OF_WEEK {
        SUNDAY,
        MONDAY
    }

    /**
     * Bits of the day mask "on": 127 is every day, 31 the work days, 96 the weekend.
     */
    public enum DAY_MASK {
        /**
         * Bits double from Monday and ISO numbers count from Monday, so value is 1 <<
         * (isoDayOfWeek - 1); e.g. SUN gives 1 << 6 = 64, and MON|WED|FRI = 1+4+16 = 21.
         */
        MON(1, 1),
        TUE(2, 2),
        WED(4, 3),
        THU(8, 4),
        FRI(16, 5),
        SAT(32, 6),
        SUN(64, 7);

        /**
         * The single bit this day sets in a mask.
         */
        private final int value;
        /**
         * ISO day of the week, 1 (Monday) to 7 (Sunday).
         */
        private final int isoDayOfWeek;

        DAY_MASK(int value, int isoDayOfWeek) {
            this.value = value;
            this.isoDayOfWeek = isoDayOfWeek;
        }

        public int getValue() {
            return value;
        }

        public int getIsoDayOfWeek() {
            return isoDayOfWeek;
        }

        /**
         * A linear search over the seven days.
         */
        public static DAY_MASK fromIsoDayOfWeek(int isoDayOfWeek) {
            for (DAY_MASK day : values()) {
                if (day.isoDayOfWeek == isoDayOfWeek) {
                    return day;
                }
            }
            // Any number outside 1 to 7 ends here.
            throw new IllegalArgumentException("day of week " + isoDayOfWeek);
        }
    }

    /**
     * The schedule types whose runs are computed from the clock.
     */
    public static final Set<ScheduleType> HAVE_NEXT_RUN = Collections.unmodifiableSet(EnumSet.of(
            ScheduleType.DAILY, ScheduleType.WEEKLY, ScheduleType.MONTHLY, ScheduleType.YEARLY,
            ScheduleType.MONTHLY_YEARLY, ScheduleType.PERIODICALLY));
}
