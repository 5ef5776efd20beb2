/*
 * Collects everything a run reports into maps, sets and lists guarded by this object's lock, and
 * derives summaries from them on demand. Step states come from registerSteps and
 * reportJobObjectState. Data copy figures are kept per step in StepRuntimeInfo objects, which are
 * created lazily and fed through the package-private report methods that JobObjectRunListener
 * calls. Run-wide totals, the start time, the finish status and speeds are recomputed from those
 * objects on every call rather than cached. Getters return copies of the lists and sets, so
 * callers can iterate them without holding the lock.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Live statistics of one job run: the state of each execution step, the job actions that failed or
 * stopped, the transporters used, the changes applied, and the data copied with its speed. Job
 * object runners report from their own threads, so every method is synchronized.
 */
public class JobRunStatistics {

    /**
     * The job edit changes that a run can apply to its objects.
     */
    public enum JOB_CHANGE_TYPE {
        DIFF_TRACKING,
        SAVEPOINT_RETENTION
    }

    /**
     * Only stored, returned and printed; data copy timing uses the steps' report times instead.
     */
    private final DateTime jobStarted;
    private final Alerter alerter;

    // execution step id to its last reported state, in registration order
    private final Map<Long, JobExecutionStep.STATE> stepStates = new LinkedHashMap<>();
    /**
     * Filled lazily by getStepRuntimeInfo, so it can hold steps that were never registered and can
     * lack registered steps that have not reported.
     */
    private final Map<Long, StepRuntimeInfo> stepRuntimeInfos = new HashMap<>();

    /**
     * Action names in report order; a repeated name is kept again.
     */
    private final List<String> failedJobActions = new ArrayList<>(2);
    private final List<String> stoppedJobActions = new ArrayList<>(2);
    /**
     * Once set, it stays true; nothing here resets it.
     */
    private boolean mainRunWasStopped;

    private final Set<Long> usedSourceTransporters = new HashSet<>();
    private final Set<Long> usedTargetTransporters = new HashSet<>();

    private final Set<JOB_CHANGE_TYPE> appliedChanges = EnumSet.noneOf(JOB_CHANGE_TYPE.class);

    /**
     * Live samples in the order they were taken. reportNextLiveJobDataCopy reads the last one to
     * compute the next speed.
     */
    private final List<JobDataCopyReport> jobLiveDataCopyReports = new ArrayList<>();

    public JobRunStatistics(DateTime jobStarted, Alerter alerter) {
        this.jobStarted = jobStarted;
        this.alerter = alerter;
    }

    public DateTime getJobStarted() {
        return jobStarted;
    }

    // ------------------------------------------------------------------ steps

    /**
     * Registers the planned execution steps with their initial state. The planned job object count
     * is the number of registered steps.
     */
    public synchronized void registerSteps(Collection<Long> executionStepIds, JobExecutionStep.STATE state) {
        // A repeated id takes the new state but keeps its first position. A step that already
        // reported a state is reset to this one.
        for (Long id : executionStepIds) {
            stepStates.put(id, state);
        }
    }

    public synchronized void reportJobObjectState(Long executionStepId, JobExecutionStep.STATE state) {
        // A null id or state is ignored. An id that was never registered is added, which also
        // raises the planned object count.
        if (executionStepId == null || state == null) {
            return;
        }
        stepStates.put(executionStepId, state);
    }

    /**
     * The number of steps in each state. Every state has an entry, 0 when no step is in it.
     */
    public synchronized Map<JobExecutionStep.STATE, Integer> getStepStates() {
        Map<JobExecutionStep.STATE, Integer> result = new EnumMap<>(JobExecutionStep.STATE.class);
        for (JobExecutionStep.STATE state : JobExecutionStep.STATE.values()) {
            // Pre-filling with 0 gives every state an entry and lets the next loop add one without
            // a null check.
            result.put(state, 0);
        }
        for (JobExecutionStep.STATE state : stepStates.values()) {
            result.put(state, result.get(state) + 1);
        }
        return result;
    }

    public synchronized int getPlannedJobObjectCount() {
        // Counts every id in stepStates, including ids first seen through reportJobObjectState.
        return stepStates.size();
    }

    /**
     * The runtime info of a step, created on first use.
     */
    public synchronized StepRuntimeInfo getStepRuntimeInfo(Long executionStepId) {
        // Creates the info with the StepRuntimeInfo(Long) constructor under this lock, so later
        // reports for the same id reuse one object.
        return stepRuntimeInfos.computeIfAbsent(executionStepId, StepRuntimeInfo::new);
    }

    // ------------------------------------------------------------------ job actions

    public synchronized void reportJobActionFailure(String actionName) {
        failedJobActions.add(actionName);
    }

    public synchronized void reportJobActionStop(String actionName) {
        stoppedJobActions.add(actionName);
    }

    public synchronized void reportJobMainRunStopped() {
        mainRunWasStopped = true;
    }

    public synchronized List<String> getFailedJobActions() {
        // A copy, so later reports do not change the list a caller holds.
        return new ArrayList<>(failedJobActions);
    }

    public synchronized List<String> getStoppedJobActions() {
        return new ArrayList<>(stoppedJobActions);
    }

    public synchronized boolean isMainRunWasStopped() {
        return mainRunWasStopped;
    }

    // ------------------------------------------------------------------ transporters and changes

    /**
     * Either transporter may be null when a side of the data copy needs none.
     */
    public void reportUsedTransporters(@N TransporterHost sourceTransporter, @N TransporterHost targetTransporter) {
        // Not synchronized itself; the lock is taken in the id overload it calls.
        reportUsedTransporters(sourceTransporter == null ? null : sourceTransporter.getId(),
                targetTransporter == null ? null : targetTransporter.getId());
    }

    public synchronized void reportUsedTransporters(@N Long sourceTransporterId, @N Long targetTransporterId) {
        if (sourceTransporterId != null) {
            usedSourceTransporters.add(sourceTransporterId);
        }
        if (targetTransporterId != null) {
            usedTargetTransporters.add(targetTransporterId);
        }
    }

    public synchronized Set<Long> getUsedSourceTransporters() {
        return new HashSet<>(usedSourceTransporters);
    }

    public synchronized Set<Long> getUsedTargetTransporters() {
        return new HashSet<>(usedTargetTransporters);
    }

    public synchronized void reportChangeApplied(JOB_CHANGE_TYPE changeType) {
        appliedChanges.add(changeType);
    }

    public synchronized boolean isChangeApplied(JOB_CHANGE_TYPE changeType) {
        return appliedChanges.contains(changeType);
    }

    // ------------------------------------------------------------------ data copy

    synchronized void reportObjectDataCopy(Long executionStepId, DateTime now, boolean dataCopyFinished,
                                           Long totalCopied, Long totalCopiedUncompressed,
                                           Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious,
                                           boolean incompleteSavepoint) {
        // Runs under this lock and then the step info's own lock. The info is created here if this
        // is the step's first report.
        getStepRuntimeInfo(executionStepId).reportDataCopy(now, dataCopyFinished, totalCopied, totalCopiedUncompressed,
                totalCopiedPrevious, totalCopiedUncompressedPrevious, incompleteSavepoint);
    }

    synchronized void processChildDataCopyFinish(Long executionStepId, DateTime now) {
        getStepRuntimeInfo(executionStepId).finishChild(now);
    }

    public synchronized long getTotalDataCopied() {
        long total = 0;
        // Sums the last reported totals of every step that has reported, whether it has finished
        // or not.
        for (StepRuntimeInfo info : stepRuntimeInfos.values()) {
            total += info.getTotalDataCopied();
        }
        return total;
    }

    public synchronized long getTotalDataCopiedUncompressed() {
        long total = 0;
        for (StepRuntimeInfo info : stepRuntimeInfos.values()) {
            total += info.getTotalDataCopiedUncompressed();
        }
        return total;
    }

    /**
     * True until some step has reported data copy.
     */
    public synchronized boolean isDataCopyStarting() {
        return getDataCopyStartTime() == null;
    }

    public synchronized boolean isDataCopyInProgress() {
        return getDataCopyStartTime() != null && !isDataCopyFinished();
    }

    /**
     * Data copy has finished once it started, no step is still copying, and every registered step
     * has reached a final state.
     */
    public synchronized boolean isDataCopyFinished() {
        // No step has reported data copy yet.
        if (getDataCopyStartTime() == null) {
            return false;
        }
        for (Map.Entry<Long, StepRuntimeInfo> entry : stepRuntimeInfos.entrySet()) {
            JobExecutionStep.STATE state = stepStates.get(entry.getKey());
            // A step still inside a part blocks the result only while its recorded state is not
            // final.
            if (entry.getValue().isInDataCopy() && !JobExecutionStep.STATE.isTerminal(state)) {
                return false;
            }
        }
        for (JobExecutionStep.STATE state : stepStates.values()) {
            // Every registered step must also be final, including steps that never copied data.
            if (!state.isTerminal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a live sample of the data copied so far. Its speed is the average over the time since
     * the previous sample, or since data copy started for the first one. Nothing is sampled before
     * data copy started or after it finished.
     */
    public synchronized void reportNextLiveJobDataCopy() {
        DateTime start = getDataCopyStartTime();
        // No sample is taken before the first data copy report or once isDataCopyFinished is true,
        // so a run that never copies keeps an empty list.
        if (start == null || isDataCopyFinished()) {
            return;
        }
        DateTime now = DatetimeUtils.getCurrentDatetime();
        long totalCopied = getTotalDataCopied();
        long totalCopiedUncompressed = getTotalDataCopiedUncompressed();

        long copiedBefore = 0;
        DateTime since = start;
        // After the first sample, the interval starts at the previous sample's time and counts
        // only the bytes added since then.
        if (!jobLiveDataCopyReports.isEmpty()) {
            JobDataCopyReport previous = jobLiveDataCopyReports.get(jobLiveDataCopyReports.size() - 1);
            copiedBefore = previous.getTotalDataCopied();
            since = previous.getReportTime();
        }
        // Example: the previous sample shows 1,000,000 bytes and now shows 3,000,000 bytes 2000 ms
        // later, so 2,000,000 * 1000 / 2000 = 1,000,000 bytes per second. A total below the
        // previous sample gives 0, not a negative speed.
        long speed = bytesPerSecond(Math.max(0L, totalCopied - copiedBefore), since, now);
        jobLiveDataCopyReports.add(new JobDataCopyReport(now, totalCopied, totalCopiedUncompressed, speed));
    }

    public synchronized List<JobDataCopyReport> getJobLiveDataCopyReports() {
        return new ArrayList<>(jobLiveDataCopyReports);
    }

    /**
     * The totals of the whole run, with the average speed over the time spent copying by all
     * steps together, from the first data copy report to the last. Null when no data was copied.
     */
    public synchronized JobDataCopyReport getFinalJobDataCopyReport() {
        DateTime start = getDataCopyStartTime();
        if (start == null) {
            return null;
        }
        // The end is the latest last-report time of any step, and never earlier than the start.
        // Child finishes also move lastReportTime.
        DateTime end = start;
        for (StepRuntimeInfo info : stepRuntimeInfos.values()) {
            DateTime last = info.getLastReportTime();
            if (last != null && last.isAfter(end)) {
                end = last;
            }
        }
        long totalCopied = getTotalDataCopied();
        // The speed is measured over wall time from the first start to the last report, so idle
        // gaps between steps lower it. Example: 10,000,000 bytes with an end 4000 ms after the
        // start gives 2,500,000 bytes per second.
        return new JobDataCopyReport(end, totalCopied, getTotalDataCopiedUncompressed(), bytesPerSecond(totalCopied, start, end));
    }

    private DateTime getDataCopyStartTime() {
        // The earliest dataCopyStartTime of all steps; null when no step has reported.
        DateTime start = null;
        for (StepRuntimeInfo info : stepRuntimeInfos.values()) {
            DateTime stepStart = info.getDataCopyStartTime();
            if (stepStart != null && (start == null || stepStart.isBefore(start))) {
                start = stepStart;
            }
        }
        return start;
    }

    private static long bytesPerSecond(long bytes, DateTime from, DateTime to) {
        // Elapsed milliseconds. When to is not after from, this is zero or negative, and the
        // under-one-second branch covers that case too. Example: 500 bytes over 400 ms gives 500;
        // 5000 bytes over 2500 ms gives 2000.
        long millis = to.getMillis() - from.getMillis();
        // Under one second the bytes count as copied in one second.
        return millis < 1000L ? bytes : bytes * 1000L / millis;
    }

    @Override
    public synchronized String toString() {
        // Uses getStepStates, so it prints the count per state rather than per-step entries. The
        // transporters, changes and samples are left out.
        return "JobRunStatistics{jobStarted=" + jobStarted + ", stepStates=" + getStepStates()
                + ", failedJobActions=" + failedJobActions + ", stoppedJobActions=" + stoppedJobActions
                + ", mainRunWasStopped=" + mainRunWasStopped + ", totalDataCopied=" + getTotalDataCopied() + "}";
    }
}
