/*
 * Keeps activity records in step with job executions. Event listeners create a RUNNING or SKIPPED
 * activity with an ActivityJobRun when an execution starts or a scheduled run is skipped. They
 * move that activity to COMPLETED, STOPPED or FAILED when the execution ends, and delete the runs
 * of removed executions. Public methods work from the activity side: they find the run by activity
 * id, load its job execution through the generic resolver, and then restart, stop, report progress
 * or repair a crashed run. Listener and public methods catch any Throwable and rethrow it wrapped
 * in ActivityJobRunServiceException.
 */
package com.company.product.services.activity.core.integration.job.service;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionRunningEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.SiteRecoveryActionServiceException;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.events.EventJoex35;
import com.company.product.services.job.management.core.events.ScheduledRunSkippedAlreadyRunningEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityJobRunService {
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private JobService jobService;
    @Autowired
    private ActivityJobRunDao activityJobRunDao;
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;
    @Autowired
    private JobExecutionService jobExecutionService;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onJobExecutionRunningEvent(JobExecutionRunningEvent event) throws ActivityJobRunServiceException {
        try {
            JobExecution jobExecution = gr.get(JobExecution.class, event.getJobExecutionId());
            Job job = gr.get(Job.class, event.getJobInfo().getJobId());
            int itemCount;
            String name;
            switch (job.getType()) {
                case SITE_RECOVERY:
                    // Site recovery jobs use separate names for test runs and real runs. Other job
                    // types share the generic job-run name.
                    if (!jobExecution.isTestSiteRecovery()) {
                        name = Lang.get("activity.site.recovery.run.name", jobExecution.getName());
                    } else {
                        name = Lang.get("activity.site.recovery.test.name", jobExecution.getName());
                    }
                    try {
                        itemCount = siteRecoveryActionService.getByJob(job).size();
                    } catch (SiteRecoveryActionServiceException e) {
                        // If the recovery actions cannot be read, the activity is still created,
                        // with a count of 0.
                        itemCount = 0;
                    }
                    break;
                default:
                    name = Lang.get("activity.jobrun.name", jobExecution.getName());
                    // Counts JobObject rows whose job attribute is this job. For example, a job
                    // with three objects gives an itemCount of 3.
                    itemCount = gr.getInstanceCount(JobObject.class, null, "job", job);
                    break;
            }
            // The run carries no activity yet. createNew in this class is the method that sets the
            // activity before saving, because the activity column is not nullable.
            ActivityJobRun activityJobRun = new ActivityJobRun().setJobExecutionId(event.getJobExecutionId())
                    .setItemCount(itemCount);
            Activity.INITIATOR initiator = event.isScheduled() ? Activity.INITIATOR.SCHEDULE : Activity.INITIATOR.USER;
            activityService.createNew(name, Activity.TYPE.JOB_RUN, Activity.STATUS.RUNNING, jobExecution.getAdded(), activityJobRun,
                    initiator, event.getInitiatedByUserId());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    @EventListener
    private void onScheduledRunSkippedHigherPriorityScheduleEvent(EventJoex35 event) throws ActivityJobRunServiceException {
        handleCreateDataForSkippedJobRun(event.getJob(), event.getJobScheduleName(), event.getSkippedJobRunEventInfo());
    }

    @EventListener
    private void onScheduledRunSkippedAlreadyRunningEvent(ScheduledRunSkippedAlreadyRunningEvent event) throws ActivityJobRunServiceException {
        handleCreateDataForSkippedJobRun(event.getJob(), event.getScheduleName(), event.getSkippedJobRunEventInfo());
    }

    /**
     * A skipped run has no execution of its own, so one is created from the skip info: run type,
     * savepoint retention and schedule. Its summary counters are updated before the activity
     * refers to its id. The item count follows the same job-type rule as a started run. The
     * activity always gets the generic job-run name, status SKIPPED and initiator SCHEDULE, with
     * the user taken from the skip info's account.
     */
    private void handleCreateDataForSkippedJobRun(Job job, String scheduleName, SkippedJobRunEventInfo skippedJobRunEventInfo) throws ActivityJobRunServiceException {
        try {
            JobExecution jobExecution = jobExecutionService.createJobExecutionForSkippedJobRun(job, skippedJobRunEventInfo.getRunType(), skippedJobRunEventInfo.getCustomKeepSavepointCount(), skippedJobRunEventInfo.getCustomKeepSavepointType(), skippedJobRunEventInfo.getJobScheduleId(), scheduleName);
            jobExecutionService.updateSummaryCounters(jobExecution);

            int itemCount;
            switch (job.getType()) {
                case SITE_RECOVERY:
                    try {
                        itemCount = siteRecoveryActionService.getByJob(job).size();
                    } catch (SiteRecoveryActionServiceException e) {
                        itemCount = 0;
                    }
                    break;
                default:
                    itemCount = gr.getInstanceCount(JobObject.class, null, "job", job);
                    break;
            }
            ActivityJobRun activityJobRun = new ActivityJobRun().setJobExecutionId(jobExecution.getId()).setItemCount(itemCount);
            activityService.createNew(Lang.get("activity.jobrun.name", jobExecution.getName()), Activity.TYPE.JOB_RUN, Activity.STATUS.SKIPPED, jobExecution.getAdded(), activityJobRun, Activity.INITIATOR.SCHEDULE, skippedJobRunEventInfo.getAccountInfo().getUserId());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    @EventListener
    private void onJobExecutionSucceededEvent(JobExecutionSucceededEvent event) throws ActivityJobRunServiceException {
        try {
            // A successful execution ends the activity as COMPLETED with no reason. The end time
            // comes from the execution.
            updateStatus(event.getJobExecutionId(), Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    @EventListener
    private void onJobExecutionStoppedEvent(JobExecutionStoppedEvent event) throws ActivityJobRunServiceException {
        try {
            // A stopped execution maps to STOPPED, also with no reason text.
            updateStatus(event.getJobExecutionId(), Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    @EventListener
    private void onJobExecutionFailedEvent(JobExecutionFailedEvent event) throws ActivityJobRunServiceException {
        try {
            // Only the failure path passes a reason on to the activity.
            updateStatus(event.getJobExecutionId(), Activity.STATUS.FAILED, event.getReason());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    @EventListener
    private void onJobExecutionRemovedEvent(JobExecutionsRemovedEvent event) throws ActivityJobRunServiceException {
        try {
            // A null or empty id list returns before anything is logged or queried.
            if (event.getJobExecutionIdList() == null || event.getJobExecutionIdList().isEmpty()) {
                return;
            }
            alerter.l7info("activity.jobrun.removing.after.je.removal");
            // A one-element array holder is used because the lambda can only capture effectively
            // final locals; the read block stores its result in slot 0.
            List<Long>[] activityJobRunIds = new List[1];
            gr.read(() -> {
                activityJobRunIds[0] = activityJobRunDao.getActivityJobRunIds(event.getJobExecutionIdList());
            });
            int total = activityJobRunIds[0].size();
            for (int i = 0; i < total; i++) {
                Long id = activityJobRunIds[0].get(i);
                // Copies the loop index into an effectively final local so the write lambda can
                // log it.
                int finalI = i;
                gr.write(() -> {
                    ActivityJobRun activityJobRun = gr.get(ActivityJobRun.class, id);
                    // A run that gr.get no longer finds is skipped without logging.
                    if (activityJobRun != null) {
                        alerter.l7info("activity.jobrun.removing.after.je.removal.item", finalI, total, activityJobRun.getJobExecutionId());
                        gr.remove(activityJobRun);
                    }
                });
            }
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    /**
     * Restarts the job behind an activity with the settings recorded on its job execution: run and
     * backup type, site recovery and failover options, recovery time objective, schedule and
     * savepoint retention. Execution enum values are converted to their JobRunTask counterparts
     * through DtoHelperService. The request is marked as restarted.
     */
    public void start(Long activityId) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activityId);
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            // If jobService.canRun refuses the job for this site recovery run type, the method
            // returns without running anything or reporting an error.
            if (!jobService.canRun(jobExecution.getJob(), jobExecution.getSiteRecoveryRunType())) {
                return;
            }
            JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = DtoHelperService.convertTo(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class, jobExecution.getRecoveryTimeObjectiveType());
            JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = DtoHelperService.convertTo(JobRunTask.SITE_RECOVERY_RUN_TYPE.class, jobExecution.getSiteRecoveryRunType());
            // Only the execution's own job is put in the single-element id array.
            RunJobRequest runJobRequest = new RunJobRequest()
                    .setJobIds(CollectionUtils.ar(jobExecution.getJob().getId()))
                    .setRunType(DtoHelperService.convertTo(JobRunTask.RUN_TYPE.class, jobExecution.getRunType()))
                    .setBackupType(DtoHelperService.convertTo(JobRunTask.BACKUP_TYPE.class, jobExecution.getBackupType()))
                    .setFullBackupMode(DtoHelperService.convertTo(JobRunTask.FULL_BACKUP_MODE.class, jobExecution.getFullBackupMode()))
                    .setSiteRecoveryRunType(siteRecoveryRunType)
                    .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                    .setRecoveryTimeObjective(jobExecution.getRecoveryTimeObjective())
                    .setFailoverType(DtoHelperService.convertTo(JobRunTask.FAILOVER_TYPE.class, jobExecution.getFailoverType()))
                    .setSelectedScheduleId(jobExecution.getJobExecutionScheduleId())
                    .setUseLastRunSavepointRetentionSetting(jobExecution.getUseLastRunSavepointRetentionSetting())
                    .setCustomKeepSavepointCount(jobExecution.getCustomKeepSavepointCount())
                    .setCustomKeepSavepointType(jobExecution.getCustomKeepSavepointType())
                    .setRestarted(true);
            // Source vids are set outside the chain and are copied from the execution as they are.
            runJobRequest.setSourceVids(jobExecution.getSourceVids());
            jobService.run(runJobRequest);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    /**
     * Stops the job behind an activity. FLASH_BOOT jobs are sent a DISCARD message instead of a
     * stop request. Every other job type gets a stop of type ALL carrying the mapped reason and
     * the caller's description.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activityId);
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            Job job = jobExecution.getJob();

            switch (job.getType()) {
                case FLASH_BOOT:
                    jobService.postMessage(job, CommonConstants.JOB_MESSAGE.DISCARD);
                    break;
                default:
                    StopJobRequest stopRequest = new StopJobRequest()
                            .setJobIds(new Long[]{jobExecution.getJob().getId()})
                            .setStopType(JobRunTask.STOP_TYPE.ALL)
                            .setReason(toJobStopReason(reason))
                            .setReasonDescription(reasonDescription);
                    jobService.stop(stopRequest);
                    break;
            }
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityJobRunServiceException {
        try {
            // Deletes by attribute every run whose activity id matches.
            gr.removeByAttribute(ActivityJobRun.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    /**
     * Finds the run by job execution id and updates its activity with the given status and reason,
     * using the execution's finished time as the end time. If no run matches the execution,
     * dereferencing it fails and the error is rethrown wrapped.
     */
    private void updateStatus(Long jobExecutionId, Activity.STATUS status, String reason) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = gr.getSingleByAttribute(ActivityJobRun.class, null, ActivityJobRun.COLUMN_JOB_EXECUTION_ID, jobExecutionId);
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            activityService.update(activityJobRun.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, status), reason, jobExecution.getFinished());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    /**
     * Attaches the activity and then saves. The id is read from the instance that gr.save returns,
     * not from the argument.
     */
    public Long createNew(Activity activity, ActivityJobRun activityJobRun) throws ActivityJobRunServiceException {
        try {
            activityJobRun.setActivity(activity);
            activityJobRun = gr.save(activityJobRun);
            return activityJobRun.getId();
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    /**
     * Returns the progress from the execution summary. Unlike getSpecificInfo, this does not check
     * for a missing execution, so a missing one surfaces as a wrapped exception.
     */
    public int getProgress(Activity activity) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activity.getId());
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            return jobExecution.getSummary().getProgress();
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    /**
     * Builds the activity's type-specific details from its job execution.
     */
    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activity.getId());
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            ActivitySpecificInfoDto activitySpecificInfoDto = new ActivitySpecificInfoDto();
            // A missing execution yields an empty type and a null uuid instead of an error.
            if (jobExecution == null) {
                activitySpecificInfoDto.setSpecificType("")
                        .setSpecificUuid(null);
            } else {
                activitySpecificInfoDto.setSpecificType(jobExecution.getJob().getType().name())
                        .setSpecificUuid(jobExecution.getUuid());
                // Progress is filled in only while both the activity and the execution are
                // RUNNING. In every other case it is left unset.
                if (activity.getStatus() == Activity.STATUS.RUNNING && jobExecution.getState() == JobExecution.STATE.RUNNING) {
                    activitySpecificInfoDto.setProgress(jobExecution.getSummary().getProgress());
                }
            }
            return activitySpecificInfoDto;
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    public ActivityJobRun getByActivityId(Long activityId) throws ActivityJobRunServiceException {
        try {
            // The alias on activity lets the query resolve the activity.id path.
            return gr.getSingleByAttribute(ActivityJobRun.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    /**
     * Repairs an activity left behind by a crash. An activity with no run is deleted. A RUNNING
     * activity whose execution is gone loses its run rows. Otherwise the activity status is
     * derived from the execution state, using the current time as the end time. Non-running
     * activities that have a run are left unchanged.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activity.getId());
            if (activityJobRun == null) {
                gr.remove(activity);
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
                if (jobExecution == null) {
                    remove(activity.getId());
                } else {
                    // SUCCEEDED becomes COMPLETED and STOPPED stays STOPPED. Every other state,
                    // including an execution still marked RUNNING, becomes FAILED.
                    switch (jobExecution.getState()) {
                        case SUCCEEDED:
                            activityService.update(activity.getId(), Activity.STATUS.COMPLETED, null, DatetimeUtils.getCurrentDatetime());
                            break;
                        case STOPPED:
                            activityService.update(activity.getId(), Activity.STATUS.STOPPED, null, DatetimeUtils.getCurrentDatetime());
                            break;
                        default:
                            activityService.update(activity.getId(), Activity.STATUS.FAILED, null, DatetimeUtils.getCurrentDatetime());
                            break;
                    }
                }
            }
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }

    /**
     * Maps an activity stop reason to a job stop reason: null gives AUTO, SWITCH gives
     * DATABASE_SWITCH, and MANUAL and MAINTENANCE keep their names.
     */
    private JobRunTask.STOP_REASON toJobStopReason(ActivityConstants.STOP_REASON activityStopReason) {
        final JobRunTask.STOP_REASON ret;
        if (activityStopReason == null) {
            ret = JobRunTask.STOP_REASON.AUTO;
        } else {
            switch (activityStopReason) {
                case MANUAL:
                    ret = JobRunTask.STOP_REASON.MANUAL;
                    break;
                case SWITCH:
                    ret = JobRunTask.STOP_REASON.DATABASE_SWITCH;
                    break;
                case MAINTENANCE:
                    ret = JobRunTask.STOP_REASON.MAINTENANCE;
                    break;
                default:
                    // Any other reason throws FeatureNotSupportedException, which stop rethrows
                    // wrapped.
                    throw new FeatureNotSupportedException("unsupported reason: " + activityStopReason);
            }
        }
        return ret;
    }
}
