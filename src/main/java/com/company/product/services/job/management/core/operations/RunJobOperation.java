/*
 * Queues runs for the job ids in a RunJobRequest. For each id it loads the job, and the run type
 * picks the source objects: the last run's failed or stopped objects, which turn the run into a
 * SPECIFIC run, or the request's source vids. It then queues the run through JobExecutionService
 * with either the request's retention settings or those of the job's last run. With a single job
 * id any failure is thrown; with several, each failure raises a start-failed event and is logged,
 * and the loop moves on to the next id.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetLastRunInfoByJobResponse;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.events.JobStartFailedEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RunJobOperation extends AbstractJobManagementOperation {

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private JobService jobService;

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void run(RunJobRequest request) throws JobServiceException {
        try {
            // Source vids are allowed only for a single job: two job ids with one source vid are
            // rejected here with a start-failed event.
            if (request.getJobIds().length > 1
                    && request.getSourceVids() != null && request.getSourceVids().length > 0) {
                final String reason = Lang.get("services.job.cannot.run.selected.for.multiple.jobs");
                alerter.eventWarning(EventConstants.SOURCE.JOB, new JobStartFailedEvent(null, reason));
                throw new JobServiceException(reason);
            }

            alerter.l7info("services.job.about.to.run", request.toString());

            for (Long id : request.getJobIds()) {
                if (!ValidationUtils.isValidId(id)) {
                    alerter.eventWarning(EventConstants.SOURCE.JOB,
                            new JobStartFailedEvent(null, Lang.get("common.no.item")));
                    // A single invalid id ends the whole request; with several ids an event is
                    // raised and the loop goes on.
                    if (request.getJobIds().length == 1) {
                        throw new JobServiceException(Lang.get("common.no.item"));
                    }
                }

                Job job = null;
                try {
                    job = gr.get(Job.class, id);

                    if (job != null) {
                        JobRunTask.RUN_TYPE runType = request.getRunType();
                        String[] sourceVids;
                        // FAILED and STOPPED reruns narrow the run to the last run's failed or
                        // stopped objects; if there are none, the job is skipped with an info
                        // message and no failure event.
                        switch (request.getRunType()) {
                            case FAILED:
                                sourceVids = jobService.getLastRunFailedSourceObjectVids(job);
                                if (sourceVids != null && sourceVids.length != 0) {
                                    runType = JobRunTask.RUN_TYPE.SPECIFIC;
                                } else {
                                    alerter.l7info("services.job.failed.run.skip", job.getName());
                                    continue;
                                }
                                break;

                            case STOPPED:
                                sourceVids = jobService.getLastRunStoppedSourceObjectVids(job);
                                if (sourceVids != null && sourceVids.length != 0) {
                                    runType = JobRunTask.RUN_TYPE.SPECIFIC;
                                } else {
                                    alerter.l7info("services.job.stopped.run.skip", job.getName());
                                    continue;
                                }
                                break;

                            default:
                                // Other run types take their source list from the request,
                                // resolved for this job.
                                sourceVids = jobService.setupSourceVidList(request.getSourceVids(), job);
                        }

                        if (shouldUseLastRunSavepointRetentionSettings(request, job)) {
                            queueJobWithLastRunSavepointRetentionSettings(request, job, sourceVids, runType);
                        } else {
                            queueJob(request, job, sourceVids, runType);
                        }
                    } else {
                        // Thrown inside the inner try so a missing job is handled like any other
                        // per-job failure.
                        throw new JobServiceException(Lang.get("common.no.item"));
                    }

                } catch (Throwable t) {
                    // The job may still be null here when the lookup itself failed.
                    alerter.eventWarning(EventConstants.SOURCE.JOB, new JobStartFailedEvent(job, null));
                    if (request.getJobIds().length == 1) {
                        throw new JobServiceException(t);
                    } else {
                        alerter.error(t);
                    }
                }
            }
        } catch (Throwable t) {
            // Wraps all failures, including JobServiceException already thrown above, so callers
            // only see JobServiceException.
            throw new JobServiceException(t);
        }
    }

    /**
     * The last-run retention option applies only to BACKUP and BACKUP_COPY jobs; other types use
     * the request's settings even when the flag is set.
     */
    private boolean shouldUseLastRunSavepointRetentionSettings(RunJobRequest request, Job job) {
        return request.isUseLastRunSavepointRetentionSetting()
                && (job.getType() == Job.TYPE.BACKUP_COPY || job.getType() == Job.TYPE.BACKUP);
    }

    /**
     * Reads the job's last run info and passes its custom keep count, keep type and schedule id in
     * place of the request's values. The run is queued only if the last run had both custom keep
     * values, a schedule id, or used the job's retention; for example, a count of 5 with a null
     * type, no schedule id and no job retention throws.
     */
    private void queueJobWithLastRunSavepointRetentionSettings(RunJobRequest request,
                                                               Job job,
                                                               String[] sourceVids,
                                                               JobRunTask.RUN_TYPE runType)
            throws JobServiceException, JobExecutionServiceException {
        GetLastRunInfoByJobResponse lrInfo = jobService.getLastRunInfoByJob(job);
        Long lrScheduleId = lrInfo.getLastRunScheduleId();
        boolean lrUseJobRtn = lrInfo.isLastRunUseJobRetentionSetting();
        Integer lrCustomKeepSavepointCount = lrInfo.getLastRunCustomKeepSavepointCount();
        JobScheduleConstants.CustomKeepSavepointType lrCustomKeepSavepointType = lrInfo.getLastRunCustomKeepSavepointType();

        if ((lrCustomKeepSavepointCount != null && lrCustomKeepSavepointType != null)
                || lrScheduleId != null || lrUseJobRtn) {
            jobExecutionService.queueJobRun(new QueueJobRunRequest(job,
                    BasicAccountInfo.createSystem(), BasicAccountInfo.createCurrent(), null, false, runType,
                    sourceVids, request.getBackupType(), request.getFullBackupMode(), request.getSiteRecoveryRunType(),
                    request.getRecoveryTimeObjectiveType(), request.getRecoveryTimeObjective(), request.getFailoverType(),
                    lrCustomKeepSavepointCount, lrCustomKeepSavepointType, lrScheduleId, true));
        } else {
            throw new JobServiceException(
                    Lang.get("services.job.cannot.run.with.use.last.retention.settings"));
        }
    }

    /**
     * Passes the request's own custom keep count and type and its selected schedule id to the
     * queued run.
     */
    private void queueJob(RunJobRequest request,
                          Job job,
                          String[] sourceVids,
                          JobRunTask.RUN_TYPE runType)
            throws JobExecutionServiceException {
        jobExecutionService.queueJobRun(new QueueJobRunRequest(job,
                BasicAccountInfo.createSystem(), BasicAccountInfo.createCurrent(), null, false,
                runType, sourceVids, request.getBackupType(), request.getFullBackupMode(),
                request.getSiteRecoveryRunType(), request.getRecoveryTimeObjectiveType(),
                request.getRecoveryTimeObjective(), request.getFailoverType(),
                request.getCustomKeepSavepointCount(), request.getCustomKeepSavepointType(),
                request.getSelectedScheduleId(), false));
    }
}
