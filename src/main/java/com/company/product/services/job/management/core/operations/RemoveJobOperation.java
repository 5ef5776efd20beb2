/*
 * Removes a job. It stops the job's runs, takes an exclusive delete lock on it, and checks in a
 * read transaction through canRun that nothing blocks the removal. If the removal may go ahead,
 * schedules in other jobs that are triggered by this job are reset under their own edit locks, and
 * the job and its execution records are deleted in a write transaction. Its schedules are then
 * removed and cleanup of targets or custom states is queued as background tasks, or the target
 * savepoints are kept forever. The job's alarms are cleared and a removal event is raised; the
 * delete lock is unlocked in finally and failures are wrapped in JobServiceException.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.events.JobRemovedEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RemoveJobOperation extends AbstractJobManagementOperation {

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private EventService eventService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;

    @Autowired
    private ManageJobOperation manageJobOperation;

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;

    @Autowired
    private SavepointService savepointService;

    /**
     * Job types canRun accepts; any other type makes canRun throw FeatureNotSupportedException,
     * which reaches callers of run wrapped in JobServiceException.
     */
    private static final Set<Job.TYPE> SUPPORTED_TYPES = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.BACKUP_COPY,
            Job.TYPE.FLASH_BOOT,
            Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.SITE_RECOVERY,
            Job.TYPE.REPLICA_FAILBACK,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE,
            Job.TYPE.RECOVERY_ORACLE_DATABASE,
            Job.TYPE.REAL_TIME_REPLICATION,
            Job.TYPE.REAL_TIME_REPLICA_FAILOVER,
            Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE,
            Job.TYPE.FILE_LEVEL);

    /**
     * Returns OK on removal or CANNOT_LOCK when a dependent job could not be locked for its
     * schedule reset; every other failure, including a blocked removal, is thrown. When
     * keepPhysicalItems is true, target data stays and only savepoint retention changes; when
     * false, a task removing the job's targets is queued.
     */
    public JobService.REMOVE_JOB_RESULT run(Job job, final boolean keepPhysicalItems) throws JobServiceException {
        LockResult lock = null;

        try {
            final String reason = Lang.get("services.job.remove.stop.reason");
            // Every run of the job is stopped with the JOB_REMOVAL reason before the exclusive
            // lock below is requested.
            jobExecutionService.stopJob(job, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.JOB_REMOVAL, reason);

            lock = lockService.lock(LockRequest
                    .exclusive(job, DEFAULT_LOCK_OWNER, true, 3, 4000, LockingConstants.LOCK_REASON.DELETE));
            // Throws when the lock was not granted; the catch below wraps it, and the finally
            // block still calls unlock.
            LockUtils.assertLocked(lock);

            // The dependency check runs inside a read transaction so canRun can reattach the job
            // and read its dependents.
            CanRemoveJobResponse canRemoveResponse = (CanRemoveJobResponse) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) canRun(job);
                }
            });

            if (canRemoveResponse.canRemove()) {
                // A CANNOT_LOCK result returns here, before anything has been deleted, so the job
                // stays intact.
                JobService.REMOVE_JOB_RESULT resetResult = resetLinkedJobsSchedule(job);
                if (resetResult != JobService.REMOVE_JOB_RESULT.OK) {
                    return resetResult;
                }

                TaskClosure closure = null;
                List<String> targetBoVidList = null;
                // Only one of closure and targetBoVidList is filled, and this happens before the
                // job is deleted while its targets can still be read from it.
                if (!keepPhysicalItems) {
                    closure = jobOperationUtilityService
                            .createRemovalTaskForJobTargets(job, BackupObject.REMOVE_ACTION.REMOVE_JOB);
                } else {
                    // Vids of the job's targets are collected in a read transaction so that their
                    // savepoints can be retained after the job is gone.
                    targetBoVidList = (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            return (T) jobOperationUtilityService.collectVidList(gr.reattach(job), false);
                        }
                    });
                }

                // Built before deletion because it needs the job; it may be null when there is
                // nothing to clean up.
                TaskClosure customStateRemovalClosure =
                        jobOperationUtilityService.createRemovalTaskForJobCustomStates(job);

                // Schedule properties are read while the job still exists, so
                // jobSchedulingService.remove below can be given them after the job is deleted.
                List<JobScheduleProperties> jobScheduleProperties = jobSchedulePropertiesService.get(job);
                // Execution records are removed before the job entity itself, both in the same
                // write transaction.
                gr.write(() -> {
                    Job localJob = gr.reattach(job);

                    jobExecutionService.removeByJob(localJob);
                    gr.remove(new Identifiable[] {localJob});
                });

                jobSchedulingService.remove(job, jobScheduleProperties);

                // A target-removal task exists only when keepPhysicalItems was false; otherwise a
                // non-empty vid list switches those savepoints to indefinite retention, and an
                // empty list does nothing.
                if (closure != null) {
                    String taskName = Lang.get("services.job.task.remove.job.target", job.getName());
                    taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), closure);
                } else if (targetBoVidList != null && !targetBoVidList.isEmpty()) {
                    alerter.l7info("services.job.task.update.sp.job.retention");
                    savepointService.keepForeverByJobRetention(targetBoVidList);
                }

                if (customStateRemovalClosure != null) {
                    String taskName = Lang.get("services.job.task.remove.job.custom.state", job.getName());
                    taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), customStateRemovalClosure);
                }

                // Clears the alarms filed for this job id only.
                eventService.clearJobAlarms(null, false, new Long[] {job.getId()});

                alerter.eventWarning(EventConstants.SOURCE.JOB,
                        new JobRemovedEvent(job, eventRenderingService.describe(
                                JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
                                job.getHvType(), null)));

                return JobService.REMOVE_JOB_RESULT.OK;
            } else {
                // This exception is caught by the catch below and wrapped a second time.
                throw new JobServiceException(Lang.get("services.job.cannot.remove"));
            }
        } catch (Throwable t) {
            // Catches everything, including JobServiceException from this method, so callers
            // always receive a JobServiceException.
            throw new JobServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Finds every other job with a schedule whose trigger item is this job's vid and groups those
     * schedules by job. It then locks all of these jobs for edit and resets those schedules. For
     * example, if jobs A and B each have one schedule triggered by this job, the map holds A to
     * [sA] and B to [sB], and two lock requests are made.
     */
    private JobService.REMOVE_JOB_RESULT resetLinkedJobsSchedule(Job job)
            throws Exception {

        final Map<Job, List<JobScheduleProperties>> jobSchedulesMapToProcess = new HashMap<>();
        // The vid is taken once, outside the transaction, and compared with each schedule's
        // trigger item.
        final String excludeJobVid = InventoryTypeService.toVid(job);

        gr.read(() -> {
            Job excludeJob = gr.reattach(job);
            List<Job> allJobs = gr.getAll(Job.class);
            for (Job candidateJob : allJobs) {
                // Jobs are matched by id, so the job being removed is skipped even when it is a
                // different object instance.
                if (excludeJob.getId().equals(candidateJob.getId())) {
                    continue;
                }
                for (JobScheduleProperties jobSchedule : candidateJob.getJobSchedules()) {
                    if (!excludeJobVid.equals(jobSchedule.getTriggerItem())) {
                        continue;
                    }
                    if (!jobSchedulesMapToProcess.containsKey(candidateJob)) {
                        jobSchedulesMapToProcess.put(candidateJob, new ArrayList<JobScheduleProperties>());
                    }
                    jobSchedulesMapToProcess.get(candidateJob).add(jobSchedule);
                }
            }
        });
        // Nothing depends on this job's trigger, so no locks are taken.
        if (jobSchedulesMapToProcess.isEmpty()) {
            return JobService.REMOVE_JOB_RESULT.OK;
        }

        List<LockRequest> jobsToLock = new ArrayList<>(jobSchedulesMapToProcess.size());
        jobsToLock.addAll(jobSchedulesMapToProcess.keySet().stream().map(candidateJob -> LockRequest
                .exclusive(candidateJob, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT))
                .collect(Collectors.toList()));

        // All edit locks are requested in one call; if any is not granted, CANNOT_LOCK is returned
        // and no schedule is changed.
        LockContainer locks = lockService.lock(jobsToLock, null);
        if (locks.notGranted()) {
            return JobService.REMOVE_JOB_RESULT.CANNOT_LOCK;
        }
        try {
            for (Job candidate : jobSchedulesMapToProcess.keySet()) {
                manageJobOperation.resetSchedules(candidate, jobSchedulesMapToProcess.get(candidate));
            }
        } finally {
            // Unlocks even when resetSchedules throws; the exception then goes to run, which wraps
            // it.
            lockService.unlock(locks);
        }
        return JobService.REMOVE_JOB_RESULT.OK;
    }

    /**
     * Runs read-only without rolling back on any Throwable; the caller gets the blocking vids and
     * jobs from GetDependentJobsOperation. The job's own vid is the only candidate, with the job
     * itself excluded and schedule info included. allAreBlocking is true when every candidate vid
     * is blocking: with one candidate, a blocking list of size 1 gives true and size 0 gives
     * false.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public CanRemoveJobResponse canRun(Job job) throws JobServiceException {
        try {
            job = gr.reattach(job);

            if (!(SUPPORTED_TYPES.contains(job.getType()))) {
                throw new FeatureNotSupportedException();
            }

            List<String> candidateItems = CollectionUtils.arl(InventoryTypeService.toVid(job));

            GetDependentJobsRequest request = new GetDependentJobsRequest()
                    .setVidList(candidateItems).setExcludeJob(job).setExcludeScheduleInfo(false)
                    .setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse response = getDependentJobsOperation.run(request);

            return new CanRemoveJobResponse()
                    .setBlockingVidList(response.getBlockingVidList())
                    .setBlockingJobs(response.getBlockingJobs())
                    .setAllAreBlocking(response.getBlockingVidList().size() == candidateItems.size());
        } catch (Throwable t) {
            // The FeatureNotSupportedException and any lookup failure are both returned wrapped in
            // JobServiceException.
            throw new JobServiceException(t);
        }
    }

}
