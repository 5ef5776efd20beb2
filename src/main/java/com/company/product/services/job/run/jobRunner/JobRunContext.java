/*
 * Holds the run-wide state of one job execution, shared by the per-object contexts. This covers
 * the job, its schedule and deadline, the accounts involved, retention settings copied from the
 * execution record, run statistics and post-run actions. Stopping works at two levels: a volatile
 * flag with a reason for the whole run, and a set of stopped source vids that is checked per
 * source and renamed when a source is substituted. Actions store their own state keyed by class,
 * as in the per-object context. Schedule and retention questions, such as the deadline check and
 * isCopyOneLatestOnly, are answered from the stored job and schedule.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class JobRunContext {
    private final DateTime deadline;
    private final JobScheduleProperties jobSchedule;
    private final boolean scheduled;
    private final BasicAccountInfo accountInfo;
    private final BasicAccountInfo initiatedByInfo;
    private final Job job;
    private final Long jobExecutionId;
    private final Alerter alerter;

    private Map<Class, Object> actionStates = new HashMap<>(5);

    /**
     * The volatile fields here make a write from one thread visible to readers on other threads
     * without locking.
     */
    private volatile JobAction currentAction;

    private volatile boolean isStopped;

    private volatile JobRunTask.STOP_REASON stopReason;

    /**
     * A synchronized set, yet the methods below still lock on it. The wrapper alone does not make
     * compound steps atomic, such as copying the set or removing one vid and adding another.
     */
    private final Set<String> stoppedSourceVids;

    // Replacement source vid to the initial source vid it substitutes
    private Map<String, String> newSourceVidToInitialSourceVidMapping = new HashMap<>();

    private final Set<String> initiallyFailedSourceVids;

    private JobRunStatistics jobRunStatistics;

    private PostRunActions postRunActions;

    private SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo;

    /**
     * Handed out through getSleepLock so that all callers share one monitor object.
     */
    private final Object sleepLock = new Object();

    private boolean useLastRunSavepointRetentionSetting;

    private Integer customKeepSavepointCount;

    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    private DateTime jobStarted;

    private int currentRunCount;

    private boolean nextSavepoint;

    private BasicAccountInfo stoppedByInfo;

    /**
     * jobExecution must not be null. Its id and retention settings are read once here, so later
     * changes to that record do not reach this context. Run statistics start counting from
     * jobStarted.
     */
    public JobRunContext(Job job, JobExecution jobExecution, DateTime jobStarted, DateTime deadline, boolean scheduled, JobScheduleProperties jobSchedule,
                         BasicAccountInfo accountInfo, BasicAccountInfo initiatedByInfo, Alerter alerter) {
        this.deadline = deadline;
        this.job = job;
        this.scheduled = scheduled;
        this.jobSchedule = jobSchedule;
        this.accountInfo = accountInfo;
        this.initiatedByInfo = initiatedByInfo;
        this.jobExecutionId = jobExecution.getId();
        this.useLastRunSavepointRetentionSetting = jobExecution.getUseLastRunSavepointRetentionSetting();
        this.customKeepSavepointCount = jobExecution.getCustomKeepSavepointCount();
        this.customKeepSavepointType = jobExecution.getCustomKeepSavepointType();
        this.jobStarted = jobStarted;
        this.jobRunStatistics = new JobRunStatistics(jobStarted, alerter);
        this.alerter = alerter;
        this.postRunActions = new PostRunActions();
        this.stoppedSourceVids = Collections.synchronizedSet(new HashSet<>());
        this.initiallyFailedSourceVids = Collections.synchronizedSet(new HashSet<>());
    }

    public BasicAccountInfo getInitiatedByInfo() {
        return initiatedByInfo;
    }

    public BasicAccountInfo getStoppedByInfo() {
        return stoppedByInfo;
    }

    public JobRunContext setStoppedByInfo(BasicAccountInfo stoppedByInfo) {
        this.stoppedByInfo = stoppedByInfo;
        return this;
    }

    public PostRunActions getPostRunActions() {
        return postRunActions;
    }

    public BasicAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public JobRunStatistics getJobRunStatistics() {
        return jobRunStatistics;
    }

    public Job getJob() {
        return job;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public JobAction getCurrentAction() {
        return currentAction;
    }

    public JobRunContext setCurrentAction(JobAction currentAction) {
        this.currentAction = currentAction;
        return this;
    }

    public Object getSleepLock() {
        return sleepLock;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public JobRunTask.STOP_REASON getStopReason() {
        return stopReason;
    }

    public JobRunContext setStopped(boolean stopped, JobRunTask.STOP_REASON reason) {
        // The flag and reason are always written together; passing false clears the stop but still
        // stores the given reason, even a null one.
        this.isStopped = stopped;
        this.stopReason = reason;
        return this;
    }

    public void addToStoppedSourceVids(String[] sourceVids) {
        synchronized (stoppedSourceVids) {
            stoppedSourceVids.addAll(Arrays.asList(sourceVids));
        }
    }

    public boolean isInStoppedSourceVids(String sourceVid) {
        synchronized (stoppedSourceVids) {
            return stoppedSourceVids.contains(sourceVid);
        }
    }

    public Set<String> getStoppedSourceVids() {
        synchronized (stoppedSourceVids) {
            // Returns a copy made under the set's lock, so callers can iterate it while other
            // threads add vids.
            return new HashSet<>(stoppedSourceVids);
        }
    }

    public boolean isInInitiallyFailedSourceVids(String sourceVid) {
        synchronized (initiallyFailedSourceVids) {
            return initiallyFailedSourceVids.contains(sourceVid);
        }
    }

    public void addToInitiallyFailedSourceVids(String[] sourceVids) {
        synchronized (initiallyFailedSourceVids) {
            initiallyFailedSourceVids.addAll(Arrays.asList(sourceVids));
        }
    }

    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    @SuppressWarnings("unchecked")
    public <T> T getActionState(Class<T> stateClass) {
        return (T) actionStates.get(stateClass);
    }

    public void removeActionState(Class stateClass) {
        actionStates.remove(stateClass);
    }

    public boolean isScheduledRun() {
        return scheduled;
    }

    public JobScheduleProperties getJobSchedule() {
        return jobSchedule;
    }

    public boolean isScheduleEndTimeInLimits() {
        // A null deadline means there is no end time, so the run is always within limits.
        return deadline == null || deadline.isAfterNow();
    }

    public boolean isStoppedOrScheduleEndTimeNotInLimits() {
        return isStopped() || !isScheduleEndTimeInLimits();
    }

    public SiteRecoveryTestCleanupInfo getSiteRecoveryTestCleanupInfo() {
        return siteRecoveryTestCleanupInfo;
    }

    public JobRunContext setSiteRecoveryTestCleanupInfo(SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo) {
        this.siteRecoveryTestCleanupInfo = siteRecoveryTestCleanupInfo;
        return this;
    }

    public void addToSubstituteMap(String replacementSourceVid, String initialSourceVid) {
        getNewSourceVidToInitialSourceVidMapping().put(replacementSourceVid, initialSourceVid);
    }

    Map<String, String> getNewSourceVidToInitialSourceVidMapping() {
        return newSourceVidToInitialSourceVidMapping;
    }

    /**
     * Renames a stopped source. The replacement is added only if the old vid was in the set, so a
     * source that was not stopped stays unstopped after substitution. Example: with {vm1},
     * replacing vm1 by vm2 gives {vm2}, while replacing vm3 by vm4 leaves {vm1}.
     */
    void findAndReplacedStoppedSourceVid(String toBeReplacedStoppedSourceVid, String replacementSourceVid) {
        synchronized (stoppedSourceVids) {
            if (this.stoppedSourceVids.remove(toBeReplacedStoppedSourceVid)) {
                this.stoppedSourceVids.add(replacementSourceVid);
            }
        }
    }

    public boolean hasCustomRetentionSetting() {
        // All three checks are needed: a count of 5 with a type counts as custom, while a count of
        // 0, or a missing count or type, does not.
        return customKeepSavepointCount != null && customKeepSavepointType != null && customKeepSavepointCount > 0;
    }

    public boolean isCopyOneLatestOnly() {
        // Without schedule retention the job options decide; with it the schedule decides. A
        // missing schedule, or an unset value on either path, yields false.
        if (!job.getScheduleRetention()) {
            return job.getJobOptions().getCopyOneLatestOnly() != null ? job.getJobOptions().getCopyOneLatestOnly() : false;
        }
        return jobSchedule != null && jobSchedule.getCopyOneLatestOnly() != null ? jobSchedule.getCopyOneLatestOnly() : false;
    }

    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public DateTime getJobStarted() {
        return jobStarted;
    }

    public int getCurrentRunCount() {
        return currentRunCount;
    }

    public JobRunContext setCurrentRunCount(int currentRunCount) {
        this.currentRunCount = currentRunCount;
        return this;
    }

    public boolean isNextSavepoint() {
        return nextSavepoint;
    }

    public void setNextSavepoint(boolean nextSavepoint) {
        this.nextSavepoint = nextSavepoint;
    }
}
