/*
 * Binds a schedule to the account and callback it runs with, together with the state that changes
 * between runs: the next run time in the schedule's zone, a run counter, a skip counter and an
 * on/off flag. The schedule, account and callback are fixed at construction, while the next run
 * and the flag are set from outside and the two counters only go up.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;

import org.joda.time.DateTime;

/**
 * A schedule in the schedule service: its callback and the state of its runs.
 */
public class ScheduleMetadata {

    private final Schedule schedule;
    private final AccountInfo accountInfo;
    private final ScheduleCallback callback;
    /**
     * Null until a next run is set, and null again when one is set to null.
     */
    private DateTime nextRunTz;
    private int runCount;
    private int skipCount;
    /**
     * A new entry starts enabled.
     */
    private boolean enabled = true;

    public ScheduleMetadata(Schedule schedule, AccountInfo accountInfo, ScheduleCallback callback) {
        this.schedule = schedule;
        this.accountInfo = accountInfo;
        this.callback = callback;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public ScheduleCallback getCallback() {
        return callback;
    }

    /**
     * The next run in the schedule's time zone, null when it will not run again.
     */
    public DateTime getNextRunTz() {
        return nextRunTz;
    }

    public void setNextRunTz(DateTime nextRunTz) {
        this.nextRunTz = nextRunTz;
    }

    public int getRunCount() {
        return runCount;
    }

    public void incrementRunCount() {
        runCount++;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void incrementSkipCount() {
        skipCount++;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
