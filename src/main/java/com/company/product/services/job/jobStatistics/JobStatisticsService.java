/*
 * Keeps the run bookkeeping held in a job's JobStatistics. Each public method reattaches the job
 * through gr, changes its statistics inside a transaction that rolls back on any Throwable, and
 * wraps failures in JobStatisticsServiceException. markJobAttempt records only the attempt. A
 * failed run adds a single failed observation. A finished run goes through refreshObservations,
 * which derives event flags from step-state counts, appends a per-run observation with
 * down-sampled copy reports, trims that list, and merges the run into a per-day observation. Site
 * recovery jobs get their counters and timestamps updated but no observations.
 */
package com.company.product.services.job.jobStatistics;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobStatistics.call.AddJobRunInfoRequest;
import com.company.product.services.job.jobStatistics.model.JobDataCopyReport;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This service is responsible for marking job attempts and recording run statistics.
 */

@Service
public
class JobStatisticsService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Sets the last attempt and updated times only; the run count is not changed here.
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void markJobAttempt(Job job, DateTime nowTz, boolean scheduledRun) throws JobStatisticsServiceException {

        try {
            // Later changes are made on the instance that reattach returns, not on the one passed
            // in.
            job = gr.reattach(job);

            job.getStatistics()
                    .setLastRunAttempt(nowTz, scheduledRun)
                    .setUpdated(nowTz);

        } catch (Throwable t) {
            throw new JobStatisticsServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void addFailedJobRunInfo(Job job, boolean scheduledRun, DateTime started, DateTime finished) throws JobStatisticsServiceException {

        try {

            job = gr.reattach(job);

            // Both calls load the job's schedule collection while the job is attached, before the
            // job-time-zone clock is read below.
            gr.initialize(job.getJobSchedules());
            job.getJobSchedules().size();

            // The updated time here is the current time in the job's time zone, whereas
            // addJobRunInfo uses the run's finish time.
            final DateTime nowTz = job.getCurrentTimeInJobTz();
            job.getStatistics()
                    .setUpdated(nowTz)
                    .incRunCount()
                    .setLastRunFinish(finished, scheduledRun);

            if (!job.isSiteRecovery()) {
                addFailedObservation(job.getStatistics(), started, finished);
            }

        } catch (Throwable t) {
            throw new JobStatisticsServiceException(t);
        }
    }

    /**
     * Appends to the per-run list only; it neither trims that list nor touches the daily
     * observations.
     */
    private void addFailedObservation(JobStatistics jobStatistics, DateTime started, DateTime finished) {
        List<JobSummaryObservation> runObservations = jobStatistics.getRunObservations();
        if (runObservations == null) {
            jobStatistics.setRunObservations(runObservations = new ArrayList<>(1));
        }

        // For example, a start of 10:00:00 and a finish of 10:05:00 give 300000 ms; a finish
        // earlier than the start gives a negative value.
        final long duration = finished.getMillis() - started.getMillis();

        JobSummaryObservation jsoCurrentRun = new JobSummaryObservation()
                .setTarget(started)
                .setDuration(duration)
                .setSpeed(0L)
                .setDataTransferredUncompressed(0L)
                .setDataTransferred(0L)
                .setSampleCount(1)
                .setEvents((int) JobSummaryObservation.EVENT_FAILED); // on error, add single observation only, failed
        runObservations.add(jsoCurrentRun);
    }

    /**
     * The updated time is taken from the request's finish time, and the run count is incremented
     * for every job.
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public void addJobRunInfo(AddJobRunInfoRequest request) throws JobStatisticsServiceException {

        try {
            Job job = gr.reattach(request.getJob());

            final JobStatistics jobStatistics = job.getStatistics()
                    .setUpdated(request.getFinished())
                    .incRunCount()
                    .setLastRunFinish(request.getFinished(), request.isScheduledRun());

            if (!job.isSiteRecovery()) {
                refreshObservations(jobStatistics, request);
            }

        } catch (Throwable t) {
            throw new JobStatisticsServiceException(t);
        }
    }

    /**
     * Adds the current run to the per-run observations (keeping the last 10) and merges it into the
     * observation of the same day (keeping the last 7 days), averaging speed and duration over the
     * runs of that day.
     */
    private void refreshObservations(JobStatistics jobStatistics, AddJobRunInfoRequest request) {

        final Map<JobExecutionStep.STATE, Integer> stepStates = request.getStepStates();

        Integer failedCount = stepStates.get(JobExecutionStep.STATE.FAILED);
        Integer stoppedCount = stepStates.get(JobExecutionStep.STATE.STOPPED);
        Integer succeededCount = stepStates.get(JobExecutionStep.STATE.SUCCEEDED);
        // Waiting steps count as skipped; the map must hold every state read here, because a
        // missing entry unboxes null and throws NullPointerException.
        Integer skippedCount = stepStates.get(JobExecutionStep.STATE.SKIPPED) + stepStates.get(JobExecutionStep.STATE.WAITING);
        Integer plannedCount = request.getPlannedCount();

        List<JobSummaryObservation> runObservations = jobStatistics.getRunObservations();

        if (runObservations == null) {
            jobStatistics.setRunObservations(runObservations = new ArrayList<>(1));
        }

        int flags = 0;
        // Compares the two counts by value, not by object identity.
        boolean allSourceObjectsWereSkipped = (plannedCount.equals(skippedCount));

        if (stoppedCount > 0) {
            flags += (int) JobSummaryObservation.EVENT_STOPPED;
        }

        // FAILED is set when any step failed, or when nothing stopped or succeeded and not all
        // planned objects were skipped. For example, 3 planned with 3 skipped gives no flags,
        // while 3 planned with 2 skipped gives FAILED; one stopped step with no failures gives
        // only STOPPED.
        if (failedCount > 0 || ((stoppedCount == 0) && (succeededCount == 0) && !allSourceObjectsWereSkipped)) {
            flags += (int) JobSummaryObservation.EVENT_FAILED;
        }

        JobSummaryObservation jsoCurrentRun = new JobSummaryObservation()
                .setTarget(request.getStarted())
                .setDuration(request.getDuration())
                .setSpeed(request.getSpeed())
                .setDataTransferredUncompressed(request.getDataTransferredUncompressed())
                .setDataTransferred(request.getDataTransferred())
                .setSampleCount(1)
                .setEvents(flags);

        // The copy reports saved with the run are a sample of the live data, each linked back to
        // this observation.
        List<JobDataCopyReport> jobDataCopyReportsToSave = aggregateJobDataCopyReports(request.getLiveData(), jsoCurrentRun);
        jsoCurrentRun.setJobDataCopyReports(jobDataCopyReportsToSave);
        runObservations.add(jsoCurrentRun);

        // Only the last 10 run observations are kept
        if (runObservations.size() >= (CommonConstants.LIMIT_JOB_SUMMARY_OBSERVATION_COUNT + 1)) {
            // Entries are dropped from the front, so the oldest go first; with a limit of 10,
            // reaching 11 entries clears subList(0, 1).
            runObservations.subList(0, runObservations.size() - CommonConstants.LIMIT_JOB_SUMMARY_OBSERVATION_COUNT).clear();
        }

        List<JobSummaryObservation> dailyObservations = jobStatistics.getDailyObservations();
        if (dailyObservations == null) {
            jobStatistics.setDailyObservations(dailyObservations = new ArrayList<>(1));
        }

        JobSummaryObservation jsoDailyRun = null;
        for (JobSummaryObservation jso : dailyObservations) {
            // The first daily entry that falls on the same day as the run's start is the one that
            // gets merged into.
            if (DatetimeUtils.isSameDay(jso.getTarget(), request.getStarted())) {
                jsoDailyRun = jso;
                break;
            }
        }

        if (jsoDailyRun == null) {
            // The first run of a day starts a new daily entry built from the current run's
            // observation.
            dailyObservations.add(
                    new JobSummaryObservation(jsoCurrentRun)
            );

        } else {
            // Update the current daily observation
            double valueWeight = 1.0 / (double) (jsoDailyRun.getSampleCount() + 1);
            // Incremental mean over the day's runs: with 3 earlier samples averaging 90 and a new
            // speed of 130, the weight is 0.25, so 90*0.75 + 130*0.25 = 100, which ceil keeps at
            // 100.
            long speed = (int) Math.ceil(
                    (double) jsoDailyRun.getSpeed() * (1.0D - valueWeight) +
                            (double) jsoCurrentRun.getSpeed() * valueWeight
            );
            long duration = (int) Math.ceil(
                    (double) jsoDailyRun.getDuration() * (1.0D - valueWeight) +
                            (double) jsoCurrentRun.getDuration() * valueWeight
            );

            // Event flags are OR-ed into the day's flags, the sample count goes up by one, data
            // amounts are summed rather than averaged, and duration and speed take the averaged
            // values.
            jsoDailyRun
                    .setEvents(jsoDailyRun.getEvents() | flags)
                    .incSampleCount()
                    .addDataTransferredUncompressed(jsoCurrentRun.getDataTransferredUncompressed())
                    .addDataTransferred(jsoCurrentRun.getDataTransferred())
                    .setDuration(duration)
                    .setSpeed(speed);
        }

        // Keeps the 7 entries at the end of the list, removing from the front, so it relies on the
        // list being in insertion order.
        if (dailyObservations.size() >= (7 + 1)) {
            dailyObservations.subList(0, dailyObservations.size() - 7).clear();
        }
    }

    /**
     * Sampling step n is the ceiling of size divided by MAX_DATA_POINTS_TO_SAVE, and every nth
     * report from index 0 is kept, so the result never exceeds that maximum. For example, 450
     * reports with a maximum of 200 give n = 3 and keep indices 0, 3, …, 447, which is 150
     * reports. An empty list gives n = 0, but the loop then never runs, so there is no modulo by
     * zero.
     */
    private List<JobDataCopyReport> aggregateJobDataCopyReports(List<com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport> jobLiveDataCopyReports, JobSummaryObservation jsoCurrentRun) {
        int n = jobLiveDataCopyReports.size() / CommonConstants.MAX_DATA_POINTS_TO_SAVE;
        if (jobLiveDataCopyReports.size() % CommonConstants.MAX_DATA_POINTS_TO_SAVE != 0) {
            n++;
        }
        // 200 is only the starting capacity; the number of reports kept is bounded by the sampling
        // step above.
        List<JobDataCopyReport> result = new ArrayList<>(200);
        for (int i = 0; i < jobLiveDataCopyReports.size(); i++) {
            if ((i % n) == 0) {
                com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport jobDataCopyReport = jobLiveDataCopyReports.get(i);
                result.add(new JobDataCopyReport()
                        .setReportTime(jobDataCopyReport.getReportTime())
                        .setTotalTransferredDataUncompressed(jobDataCopyReport.getTotalDataCopiedUncompressed())
                        .setTotalTransferredData(jobDataCopyReport.getTotalDataCopied())
                        .setAverageSpeed(jobDataCopyReport.getAverageSpeed())
                        .setJobSummaryObservation(jsoCurrentRun));
            }
        }
        return result;
    }
}
