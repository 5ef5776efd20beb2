/*
 * All edit and merge locks go through lockService. Edit locks are also registered in an in-memory
 * map keyed by uuid, which holds the job id, the kind of lock and the last refresh time. A daemon
 * sweeper drops expired entries every few seconds and releases them in lockService. The editor's
 * calls follow a fixed order: lock, then refreshExclusiveLock repeatedly with isLocked checks,
 * then replaceTimedLock on save or dropLock on close. Request threads and the sweeper thread share
 * the map, hence the concurrent map and the volatile refresh time.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * The locks that the job editor holds. Opening a job for editing locks it exclusively, which also
 * keeps it from starting; a running job is edited under a lock of its own name, so the run goes
 * on and only one editor can open it. These locks are timed: the editor refreshes its lock while
 * it is open, and a lock that is not refreshed within CommonConstants.TIMEOUT_EDIT_JOB_LOCK is
 * dropped, so a closed browser does not leave the job locked. Saving replaces the timed lock by a
 * lock of the saving thread. Merging locks the jobs the same way, without a timeout.
 */
@Component
public class ManageJobLockingOperation extends AbstractJobManagementOperation {

    /**
     * Merge locks are taken under their own owner, not the shared edit owner.
     */
    private static final LockOwner MERGE_LOCK_OWNER = LockOwner.create("services.job.lock.merge");
    /**
     * A lock can outlive the timeout by up to this period plus one sweep's run: with a 5000 ms
     * period, a lock that has just expired is released at most about 5 s later.
     */
    private static final long SWEEP_PERIOD_MS = 5000;

    /**
     * The timed locks by their uuid.
     */
    private final Map<String, TimedLock> timedLocks = new ConcurrentHashMap<>();

    /**
     * Created in init and stopped in destroy; null only before init has run.
     */
    private ScheduledExecutorService sweeper;

    @PostConstruct
    private void init() {
        // A daemon thread, so the sweeper never keeps the JVM alive at shutdown.
        sweeper = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JobEditLockSweeper");
            thread.setDaemon(true);
            return thread;
        });
        // The first sweep runs 5 s after start, and each later one 5 s after the previous one
        // ends, so sweeps never overlap.
        sweeper.scheduleWithFixedDelay(this::dropExpiredLocks, SWEEP_PERIOD_MS, SWEEP_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    private void destroy() {
        if (sweeper != null) {
            // shutdownNow interrupts a sweep in progress; timed locks still in the map are not
            // unlocked here.
            sweeper.shutdownNow();
        }
    }

    /**
     * Locks the job exclusively for its editor and returns the lock's uuid. Fails when the job is
     * locked otherwise (running, edited by someone else).
     */
    public String lockJobForEditing(Job job) throws JobServiceException {
        try {
            // Passes false where replaceTimedLock passes true for its thread-held save lock.
            LockResult lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, false, LockingConstants.LOCK_REASON.EDIT));
            // register throws when the lock is not granted, so a refused lock never reaches the
            // map.
            return register(lock, job.getId(), false);
        } catch (JobServiceException e) {
            // Rethrown as is, so register's localized message isn't wrapped a second time by the
            // catch below.
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Locks a running job for its editor and returns the lock's uuid. The changes wait in the
     * job's save slot until the run ends.
     */
    public String lockRunningJobForEditing(Long id) throws JobServiceException {
        try {
            // Locks a name derived from the id rather than the job, e.g. id 42 locks
            // job.edit.running.42.
            LockResult lock = lockService.lock(LockRequest.exclusive(runningEditName(id), DEFAULT_LOCK_OWNER, false,
                LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB));
            return register(lock, id, true);
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * True while an editor has the running job open.
     */
    public boolean isLockRunningJobForEditing(Long id) throws JobServiceException {
        try {
            // Scans every entry, since the map is keyed by uuid, not by job id; an expired lock
            // the sweeper hasn't yet removed counts as absent.
            return timedLocks.values().stream().anyMatch(lock -> lock.runningJob && lock.jobId.equals(id) && !lock.isExpired());
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * True when the given uuid is a live lock of the editor on the job, of the given kind.
     */
    public boolean isLocked(String uuid, Long id, boolean isEditRunningJob) throws JobServiceException {
        try {
            // A null uuid means the editor holds no lock yet, and ConcurrentHashMap.get would
            // throw on a null key.
            if (uuid == null) {
                return false;
            }
            TimedLock lock = timedLocks.get(uuid);
            // Job id, kind and liveness must all match, so the uuid of a plain edit lock does not
            // pass as a running-job edit lock on the same id.
            return lock != null && lock.jobId.equals(id) && lock.runningJob == isEditRunningJob && !lock.isExpired();
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Keeps the editor's lock: the given lock when it is still held, else a new one when the job
     * is free. Returns the uuid of the lock held.
     */
    public String refreshExclusiveLock(String uuid, Long id, boolean isEditRunningJob) throws JobServiceException {
        try {
            if (isLocked(uuid, id, isEditRunningJob)) {
                // Resets the timeout so it counts from now.
                timedLocks.get(uuid).refresh();
                return uuid;
            }
            // The stale lock is released before relocking, because an expired entry not yet swept
            // still holds the lock in lockService and would stand in the way of the new exclusive
            // request.
            dropLock(uuid);
            if (isEditRunningJob) {
                return lockRunningJobForEditing(id);
            }
            // The caller has only the id, so the job is read first; a job that no longer exists
            // ends in common.no.item.
            return lockJobForEditing(getJob(id));
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public void dropLock(String uuid) throws JobServiceException {
        try {
            if (uuid == null) {
                return;
            }
            // Leaves the map before the unlock, so checks and the sweeper stop seeing it even if
            // unlock throws.
            timedLocks.remove(uuid);
            lockService.unlock(uuid);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Replaces the editor's timed lock by a lock of the calling thread, for the save. The result
     * is not granted when the job is locked otherwise; the caller releases it.
     */
    public LockResult replaceTimedLock(String uuid, Long id, boolean isEditRunningJob) throws JobServiceException {
        try {
            // From here on the editor's uuid is gone from the map, so isLocked with it returns
            // false even when the new lock is refused; the editor must then lock again.
            dropLock(uuid);
            if (isEditRunningJob) {
                // Passes true, unlike the timed locks, for the lock held by the saving thread.
                return lockService.lock(LockRequest.exclusive(runningEditName(id), DEFAULT_LOCK_OWNER, true,
                    LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB));
            }
            return lockService.lock(LockRequest.exclusive(getJob(id), DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT));
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Locks the job exclusively for a merge; the caller checks and releases the result.
     */
    public LockResult lockJobForMerging(Job job) throws JobServiceException {
        try {
            // Not registered in the map, so no sweep ever releases a merge lock; only the caller
            // can.
            return lockService.lock(LockRequest.exclusive(job, MERGE_LOCK_OWNER, false, LockingConstants.LOCK_REASON.MERGE_JOB));
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Locks a running job for a merge that waits until the run ends; the caller checks and
     * releases the result.
     */
    public LockResult lockRunningJobForMerging(Long id) throws JobServiceException {
        try {
            // Uses job.merge.running.<id>, a name apart from the edit name, so a merge and an
            // editor of the same running job don't meet on one name.
            return lockService.lock(LockRequest.exclusive(runningMergeName(id), MERGE_LOCK_OWNER, false, LockingConstants.LOCK_REASON.MERGE_JOB));
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private String register(LockResult lock, Long jobId, boolean runningJob) throws JobServiceException {
        // A refusal becomes the localized cannot-lock message, and nothing is stored.
        if (!lock.granted()) {
            throw new JobServiceException(Lang.get("services.job.cant.lock"));
        }
        // The new entry's timeout starts at this moment.
        timedLocks.put(lock.getUuid(), new TimedLock(jobId, runningJob));
        return lock.getUuid();
    }

    private Job getJob(Long id) throws Exception {
        Job job = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                // The cast is unchecked; T is inferred as Job at this call.
                return (T) gr.get(Job.class, id);
            }
        });
        // A deleted job yields common.no.item instead of passing null on to the lock service.
        if (job == null) {
            throw new JobServiceException(Lang.get("common.no.item"));
        }
        return job;
    }

    private void dropExpiredLocks() {
        // ConcurrentHashMap iteration is weakly consistent, so removing entries during the loop is
        // allowed, and locks added meanwhile may or may not be seen.
        for (Map.Entry<String, TimedLock> entry : timedLocks.entrySet()) {
            if (entry.getValue().isExpired()) {
                try {
                    dropLock(entry.getKey());
                } catch (Throwable t) {
                    // Each failure is logged and the loop goes on, so one failed unlock doesn't
                    // keep the other locks held. An exception leaving this method would stop all
                    // later scheduled sweeps.
                    alerter.error(t);
                }
            }
        }
    }

    private static String runningEditName(Long jobId) {
        return "job.edit.running." + jobId;
    }

    private static String runningMergeName(Long jobId) {
        return "job.merge.running." + jobId;
    }

    /**
     * The record kept per uuid. Job id and kind are fixed; only the refresh time changes, written
     * by request threads and read by the sweeper.
     */
    private static final class TimedLock {
        private final Long jobId;
        private final boolean runningJob;
        private volatile long refreshed = System.currentTimeMillis();

        private TimedLock(Long jobId, boolean runningJob) {
            this.jobId = jobId;
            this.runningJob = runningJob;
        }

        private void refresh() {
            refreshed = System.currentTimeMillis();
        }

        private boolean isExpired() {
            // Strictly greater: with timeout T ms and last refresh at t, the lock is expired from
            // t+T+1 ms on.
            return System.currentTimeMillis() - refreshed > CommonConstants.TIMEOUT_EDIT_JOB_LOCK;
        }
    }
}
