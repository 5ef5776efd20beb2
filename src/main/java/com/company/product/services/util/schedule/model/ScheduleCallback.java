package com.company.product.services.util.schedule.model;

import org.joda.time.DateTime;

/**
 * Work run by the schedule service when its schedule is due.
 */
public interface ScheduleCallback {

    /**
     * @param deadline the time by which the run must end: the schedule's end time after the run,
     *                 null when the schedule has none
     */
    void execute(DateTime deadline);

    /**
     * Told of each next run the service computes, in the schedule's time zone; null when the
     * schedule will not run again.
     */
    default void onNextRunDateDetermined(DateTime nextRunTz) {
    }
}
