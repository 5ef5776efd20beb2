/*
 * The base scheduler. Subclasses supply the schedule holder of the current or a given tenant, and
 * doNextRuns, which covers every tenant; runSchedules does the work for the current one. add
 * computes the first run in the schedule's time zone and stores it. Each tick, runSchedules
 * collects due entries under LOCK, runs or skips them without it, then under LOCK again removes
 * run-once entries or computes the next date. Every new date reaches the callback through
 * notifyNextRun.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Keeps the schedules of each tenant and runs their callbacks when they are due. After
 * {@link #initialize()} a daemon thread checks every second. A callback runs in that thread, so
 * it must only hand its work on (e.g. queue a task).
 */
public abstract class AbstractScheduleService implements ScheduleService {

    /**
     * Guards every schedule holder.
     */
    protected static final Object LOCK = new Object();

    /**
     * The pause starts after a pass ends, so passes drift by their own running time instead of
     * firing on exact seconds.
     */
    private static final long TICK_MILLIS = 1000L;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected ScheduleCalculationService scheduleCalculationService;

    /**
     * volatile so destroy, called from another thread, is seen by initialize and the loop.
     */
    private volatile Thread ticker;
    private volatile boolean stopped;

    protected abstract ScheduleHolder getScheduleHolder();

    protected abstract ScheduleHolder getScheduleHolder(String tid);

    /**
     * Runs the due schedules of every tenant.
     */
    public abstract void doNextRuns();

    /**
     * Starts the thread that runs the due schedules.
     */
    protected synchronized void initialize() {
        // Repeated calls keep the one running thread.
        if (ticker != null) {
            return;
        }
        // Cleared so a start after destroy loops again.
        stopped = false;
        ticker = new Thread(() -> {
            while (!stopped) {
                try {
                    doNextRuns();
                } catch (Throwable t) {
                    alerter.error(t);
                }
                try {
                    Thread.sleep(TICK_MILLIS);
                } catch (InterruptedException e) {
                    // The interrupt from destroy ends the thread; one arriving during a pass makes
                    // the next sleep throw at once.
                    return;
                }
            }
        }, "ScheduleService");
        // Daemon, so this thread does not keep the JVM alive.
        ticker.setDaemon(true);
        ticker.start();
    }

    @PreDestroy
    public synchronized void destroy() {
        stopped = true;
        if (ticker != null) {
            // Wakes the thread from its sleep so it ends without waiting out the second.
            ticker.interrupt();
            // Cleared so initialize can start a new thread.
            ticker = null;
        }
    }

    @Override
    public void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback) {
        ScheduleMetadata metadata = new ScheduleMetadata(schedule, accountInfo, callback);
        // An unknown zone id makes forID throw before anything is stored.
        DateTimeZone zone = DateTimeZone.forID(schedule.resolveTimezone());
        DateTime nowTz = DatetimeUtils.getCurrentDatetime().withZone(zone);
        DateTime next;
        if (schedule.isRunNow()) {
            // Due at once, so the next tick runs it.
            next = nowTz;
        } else {
            // Uses now when asked or when the schedule has no reference, otherwise the schedule's
            // reference time, which runSchedules sets to each run's time.
            DateTime reference = schedule.isCalculateFromNow() || schedule.getReferenceTime() == null ? nowTz : schedule.getReferenceTime();
            next = scheduleCalculationService.getNextRunDate(schedule, nowTz, reference);
        }
        metadata.setNextRunTz(next);
        synchronized (LOCK) {
            // put replaces an entry with the same uuid; runSchedules detects the swap by identity
            // and leaves the new entry alone.
            getScheduleHolder().getUuidToSchedule().put(schedule.getUuid(), metadata);
        }
        if (!schedule.isSilent()) {
            alerter.info("Schedule added: {}, next run {}", schedule.getName(), next);
        }
        // The callback hears of the first date outside the lock.
        notifyNextRun(metadata, next);
    }

    @Override
    public void remove(String uuid) {
        synchronized (LOCK) {
            getScheduleHolder().getUuidToSchedule().remove(uuid);
        }
    }

    @Override
    public void remove(Collection<String> uuids) {
        synchronized (LOCK) {
            // Removing through the key view drops the entries; uuids not present are ignored.
            getScheduleHolder().getUuidToSchedule().keySet().removeAll(uuids);
        }
    }

    @Override
    public Schedule get(String uuid) {
        synchronized (LOCK) {
            ScheduleMetadata metadata = getScheduleHolder().getUuidToSchedule().get(uuid);
            return metadata == null ? null : metadata.getSchedule();
        }
    }

    @Override
    public void disableAll() {
        synchronized (LOCK) {
            for (ScheduleMetadata metadata : getScheduleHolder().getUuidToSchedule().values()) {
                // Disabled entries keep their dates. runSchedules counts a skip and moves the date
                // on, so enabling resumes from the next date without catch-up runs.
                metadata.setEnabled(false);
            }
        }
    }

    @Override
    public void enable(Collection<String> uuids) {
        synchronized (LOCK) {
            Map<String, ScheduleMetadata> schedules = getScheduleHolder().getUuidToSchedule();
            for (String uuid : uuids) {
                ScheduleMetadata metadata = schedules.get(uuid);
                if (metadata != null) {
                    metadata.setEnabled(true);
                }
            }
        }
    }

    @Override
    public int getJobScheduleInQueueCount(String uuidPrefix) {
        synchronized (LOCK) {
            int count = 0;
            for (String uuid : getScheduleHolder().getUuidToSchedule().keySet()) {
                // Null keys are skipped; e.g. keys "job1-a", "job1-b" and "job2-a" with prefix
                // "job1" count 2.
                if (uuid != null && uuid.startsWith(uuidPrefix)) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Runs the schedules of the current tenant that are due at the time. A run-once schedule is
     * removed after its run; the others get their next run computed from this one.
     */
    protected void runSchedules(DateTime now) {
        // Due entries are copied out under the lock so callbacks run without it; a callback that
        // calls add or remove can then take LOCK itself.
        List<ScheduleMetadata> due = new ArrayList<>();
        synchronized (LOCK) {
            for (ScheduleMetadata metadata : getScheduleHolder().getUuidToSchedule().values()) {
                // Due when now is at or after the next run, compared as instants, so zones do not
                // matter; a null date never runs. E.g. next 10:00:00 and now 10:00:00.5 is due.
                if (metadata.getNextRunTz() != null && !now.isBefore(metadata.getNextRunTz())) {
                    due.add(metadata);
                }
            }
        }
        for (ScheduleMetadata metadata : due) {
            Schedule schedule = metadata.getSchedule();
            DateTime dueTz = metadata.getNextRunTz();
            // Computed even for a skipped run, but only an enabled run hands it to the callback.
            DateTime deadline = scheduleCalculationService.getDeadline(schedule, dueTz);
            if (metadata.isEnabled()) {
                // Counted before the callback, so a run that throws still counts.
                metadata.incrementRunCount();
                if (!schedule.isSilent()) {
                    alerter.info("Schedule due: {} ({})", schedule.getName(), dueTz);
                }
                try {
                    // Runs on the ticker thread; a slow callback delays the other due schedules
                    // and the next tick.
                    metadata.getCallback().execute(deadline);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            } else {
                metadata.incrementSkipCount();
            }
            DateTime next = null;
            synchronized (LOCK) {
                Map<String, ScheduleMetadata> schedules = getScheduleHolder().getUuidToSchedule();
                // continue also skips notifyNextRun, so the entry that was swapped out hears
                // nothing more.
                if (schedules.get(schedule.getUuid()) != metadata) {
                    // removed or replaced by the callback
                    continue;
                }
                // A run-once schedule is dropped only if it ran; a disabled one stays and gets a
                // new date, so it can still run once enabled.
                if (schedule.isRunOnce() && metadata.isEnabled()) {
                    schedules.remove(schedule.getUuid());
                } else {
                    DateTimeZone zone = DateTimeZone.forID(schedule.resolveTimezone());
                    // The next date is taken from this tick's time, not the due time, so a late
                    // tick yields one run rather than a burst of catch-up runs.
                    DateTime nowTz = now.withZone(zone);
                    // Stored on the schedule object itself, which add reads when the schedule is
                    // added again without calculateFromNow.
                    schedule.setReferenceTime(nowTz);
                    next = scheduleCalculationService.getNextRunDate(schedule, nowTz, nowTz);
                    metadata.setNextRunTz(next);
                }
            }
            // For a removed run-once schedule the callback receives null.
            notifyNextRun(metadata, next);
        }
    }

    /**
     * Callback failures are logged so they cannot break add or the tick.
     */
    private void notifyNextRun(ScheduleMetadata metadata, DateTime next) {
        try {
            metadata.getCallback().onNextRunDateDetermined(next);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The schedules of the current tenant.
     */
    protected List<ScheduleMetadata> getScheduleMetadata() {
        synchronized (LOCK) {
            // A snapshot that cannot be modified; later adds and removes do not show in it, though
            // its entries are the live metadata objects.
            return Collections.unmodifiableList(new ArrayList<>(getScheduleHolder().getUuidToSchedule().values()));
        }
    }
}
