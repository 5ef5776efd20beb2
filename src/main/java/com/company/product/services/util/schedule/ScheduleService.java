/*
 * Callers add a schedule with its callback, then may look it up, remove it, or pause and resume
 * runs. disableAll acts on every schedule, while enable turns back on only the uuids it is given,
 * so anything not listed stays disabled.
 */
package com.company.product.services.util.schedule;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;

import java.util.Collection;

/**
 * Runs callbacks when their schedules are due. Schedules are kept per tenant, by their uuid.
 */
public interface ScheduleService {

    /**
     * Adds the schedule, or replaces the one with the same uuid.
     *
     * @param accountInfo the account the schedule was added by
     */
    void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback);

    /**
     * Later runs of this schedule stop once it is gone.
     */
    void remove(String uuid);

    void remove(Collection<String> uuids);

    /**
     * The schedule with the uuid, null when there is none.
     */
    Schedule get(String uuid);

    /**
     * Keeps every schedule from running (a due run is counted as skipped) until it is enabled.
     */
    void disableAll();

    /**
     * Unknown uuids are ignored.
     */
    void enable(Collection<String> uuids);

    /**
     * How many schedules have a uuid that starts with the prefix.
     */
    int getJobScheduleInQueueCount(String uuidPrefix);
}
