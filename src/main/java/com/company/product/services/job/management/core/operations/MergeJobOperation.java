/*
 * Merges one job into another. `run` first locks the source job and rejects the merge if the two
 * jobs share a workload or either job is blocked by other jobs. If the target is running, it
 * records a pending merge slot instead of merging. Otherwise it locks the target and, in one
 * write, moves the source's job objects, child objects and execution history onto the target; it
 * then removes the source job and starts an async ICT pass. Granted locks collect in one list that
 * the finally block releases, and each outcome raises events through `addEventMergeJob`.
 * `canMerge` is a separate read-only compatibility check on hypervisor, job type, policy, storage
 * and transporters.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.MergeJobDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto.MERGE_JOB_RESPONSE;
import com.company.product.api.services.job.management.dto.MergeJobSameWorkloadDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.events.JobMergeFailedEvent;
import com.company.product.services.job.management.core.events.JobMergePendingEvent;
import com.company.product.services.job.management.core.events.JobMergeSucceededEvent;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.APP_AWARE_MODE;
import com.company.product.services.job.management.core.model.JobOptions.LOG_TRUNCATION_MODE;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.summary.facade.integration.JobSummaryIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class will handles merge job.
 * Against a request having merge job source and target Ids, it will perform
 * all the required steps for merging.
 * This class also handles merge job slot i.e. Pending job
 */
@Component
public class MergeJobOperation extends AbstractJobManagementOperation {

    /**
     * Deletes the source job once its objects have been moved; `run` calls it with the flag set to
     * true after the merge write and unlock.
     */
    @Autowired
    protected RemoveJobOperation removeJobOperation;

    /**
     * Used after a successful merge to queue an asynchronous ICT run with reason
     * `AFTER_JOB_GROUP_CHANGE`.
     */
    @Autowired
    private IctService ictService;
    /**
     * Builds the job type descriptor that labels source objects in same-workload messages and is
     * attached to every merge event.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;
    /**
     * In `canMerge`, supplies the `JobSummaryIntegration` registered for the source job's
     * hypervisor type, which checks whether target transporters can be merged.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Owner of the exclusive `MERGE_JOB` lock taken on the source job; the target lock uses
     * `DEFAULT_LOCK_OWNER` from the base class instead.
     */
    private final static LockOwner MERGE_LOCK_OWNER = LockOwner.create("services.job.lock.merge");

    /**
     * Steps run in a fixed order, and each gate can return early: lock source, same-workload
     * check, blocking-job check, running-target check (pending), lock target, merge write, unlock,
     * remove source, ICT, success event. Every `Throwable`, including a `JobServiceException` from
     * a helper, is wrapped in a new `JobServiceException`.
     */
    public MergeJobResponseDto run(Request request) throws JobServiceException {
        // Shared with `handleSourceJobLock` and `handleTargetJobLock`, which append every lock
        // they take or reuse, so the finally block can release them all.
        List<LockResult> locks = new ArrayList<LockResult>();
        // Both jobs are loaded outside any write; the merge write reattaches them before changing
        // them.
        Job requestSourceJob = gr.get(Job.class, request.getSourceJobId());
        Job requestTargetJob = gr.get(Job.class, request.getTargetJobId());
        // Starts false so the finally block releases the source lock on every return or exception
        // that happens before the running check sets it.
        boolean isTargetJobRunning = false;
        try {
            // Failure events report the whole seconds between this time and the moment of failure;
            // pending and success events pass null instead.
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            // A source lock left by an earlier pending merge has reason `MERGE_JOB` and is reused
            // rather than rejected.
            MergeJobResponseDto lockSourceJobResponse = handleSourceJobLock(locks, requestSourceJob);
            // Check the lock result of the source job
            // If source job is in locked (but not because of merging job), we should not
            // allow merge
            if (lockSourceJobResponse.getResponse() == MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED) {
                // The helper's own message, naming the source job, is returned unchanged to the
                // caller.
                DateTime endTime = DatetimeUtils.getCurrentDatetime();
                addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED, Seconds.secondsBetween(startTime, endTime).getSeconds());
                return lockSourceJobResponse;
            }
            // Get List of JobObject of source job & target job
            List<JobObject> sourceJobObjects = gr.getMultipleByAttribute(JobObject.class, null,
                "job", requestSourceJob);
            // Child objects are linked by `parentJob` rather than `job`, so they are fetched
            // separately and moved in their own loop later.
            List<ChildJobObject> sourceChildObjects = gr.getMultipleByAttribute(ChildJobObject.class, null,
                    "parentJob", requestSourceJob);
            List<JobObject> targetJobObjects = gr.getMultipleByAttribute(JobObject.class, null,
                    "job", requestTargetJob);
            // These four lists are read once here and reused: by the overlap check now and, inside
            // the write, for positions and reassignment.
            List<ChildJobObject> targetChildObjects= gr.getMultipleByAttribute(ChildJobObject.class, null, "parentJob", requestTargetJob);
            //Objects of the source job that are also in the target job block the merge
            List<SourceObject> sameWorkloadObjects = getSameWorkloadObjects(sourceJobObjects, sourceChildObjects, targetJobObjects, targetChildObjects);
            // Any overlap fails the merge; the response lists every overlapping source object with
            // its inventory subtype.
            if (!sameWorkloadObjects.isEmpty()) {
                //Return error
                List<MergeJobSameWorkloadDto> dtoList = new ArrayList<>(sameWorkloadObjects.size());
                // Only the first subtype is ever added here, so the loop compares every later
                // object against that one. For subtypes A, A, B, C the first vid comes from the
                // first object, and the second vid is overwritten by each differing object, ending
                // with the C object's vid.
                List<String> mixInstances = new ArrayList<>();
                String sourceMixFirstVid = null;
                String sourceMixSecondVid = null;
                for (SourceObject sourceObject : sameWorkloadObjects) {
                    // Each call opens its own read to resolve the object's inventory item and
                    // subtype.
                    String subType = getSubTypeInstance(sourceObject);
                    //Check mix instances
                    if (mixInstances.isEmpty()) {
                        sourceMixFirstVid = sourceObject.getSourceVid();
                        mixInstances.add(subType);
                    } else if (!mixInstances.contains(subType)) {
                        sourceMixSecondVid = sourceObject.getSourceVid();
                    }
                    // Uses the public `SourceObject` overload of `toMergeJobDto`, which copies
                    // only vid and name.
                    dtoList.add(toMergeJobDto(sourceObject).setSubType(subType));
                }
                DateTime endTime = DatetimeUtils.getCurrentDatetime();
                addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED, Seconds.secondsBetween(startTime, endTime).getSeconds());
                // The first overlapping object's vid is described for the message; the job type
                // comes from the source job's type and target storage type.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(JobUtils.toEventActivity(requestSourceJob.getType(), requestSourceJob.getTargetStorageType()),
                        requestSourceJob.getHvType(), sourceMixFirstVid);
                String message = Lang.get("services.merge.job.same.workload", jobTypeDescriptor.getSourceObject(false), requestSourceJob.getName(), requestTargetJob.getName());
                // A second object is described only when at least two distinct subtypes were seen,
                // and the message switches to the mixed-instance text naming both.
                if (sourceMixSecondVid != null) {
                    JobTypeDescriptor jobTypeDescriptorMix = eventRenderingService.describe(JobUtils.toEventActivity(requestSourceJob.getType(), requestSourceJob.getTargetStorageType()),
                            requestSourceJob.getHvType(), sourceMixSecondVid);
                    message = Lang.get("services.merge.job.same.workload.mix.instance", jobTypeDescriptor.getSourceObject(false), jobTypeDescriptorMix.getSourceObject(false), requestSourceJob.getName(), requestTargetJob.getName());
                }
                return new MergeJobResponseDto().setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED).setMessage(message).setSameWorkloadDtos(dtoList);
            }
            // Returns null when both jobs pass `jobService.canRemove`; any other result is a
            // finished failure response whose failure event has already been raised.
            MergeJobResponseDto mergeJobResponseDto = checkBlockingJobs(requestSourceJob, requestTargetJob, startTime);
            if (null != mergeJobResponseDto) {
                return mergeJobResponseDto;
            }
            // +++++++ Check if target job is running ++++++++++
            isTargetJobRunning = isTargetJobRunning(requestTargetJob);
            // If job is running, update Pending Job
            if (isTargetJobRunning) {
                // The target keeps the source vid in its merge slot, and the locks stay held
                // because the finally block skips unlocking. A later call for the same source then
                // finds its own `MERGE_JOB` lock and reuses it.
                updateJobMergeSlot(requestSourceJob, requestTargetJob);
                addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.PENDING, null);
                return new MergeJobResponseDto().setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.PENDING).
                    setMessage(Lang.get("services.merge.job.running.success", requestSourceJob.getName(), requestTargetJob.getName()));
            }
            // *********** If target job is not running, lock it ************
            MergeJobResponseDto lockTargetJobResponse = handleTargetJobLock(locks, requestTargetJob);
            // Check X-lock result of the target job
            // If target job is in X-locked, we should not allow merge
            if (lockTargetJobResponse.getResponse() == MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED) {
                DateTime endTime = DatetimeUtils.getCurrentDatetime();
                addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED, Seconds.secondsBetween(startTime, endTime).getSeconds());
                return lockTargetJobResponse;
            }
            // ================= Execute merge exclusively ========
            // Execute Merging
            gr.write(() -> {
                // Reattaching gives instances bound to this write; the lambda works only on these,
                // while the object lists loaded earlier are reused as-is.
                Job sourceJob = gr.reattach(requestSourceJob);
                Job targetJob = gr.reattach(requestTargetJob);

                // Set the next JobObject position on the target
                int lastPosition = targetJobObjects.size();
                // TODO Implement merge re-ip option
                mergeReIpOption(sourceJob, targetJob);
                // Merge application-aware and log truncation options from source to target
                mergeAppAwareOption(sourceJob, targetJob);
                // App-aware and log-truncation modes are copied only into target fields still set
                // to `NONE`, so settings the target already has are kept.
                mergeLogTruncationOption(sourceJob, targetJob);
                //Set full backup option source to target if source job has been set full
                if (hasFullBackupSetting(sourceJob) && !hasFullBackupSetting(targetJob)) {
                    mergeFullBackupSettingOption(sourceJob, targetJob);
                }
                // Resolved before the object loop, so every moved object shares the same target
                // execution list; if the target has no executions, the source's are adopted.
                List<JobExecution> targetJobExecutions = resolveTargetJobExecution(sourceJob, targetJob);
                //Detach source job objects
                gr.detach(sourceJobObjects);
                //Detach job source
                gr.detach(CollectionUtils.arl(sourceJob));
                // Each moved object is re-owned by the target, given the next position, and has
                // its parent container cleared.
                for (JobObject jobObject : sourceJobObjects) {
                    jobObject.setJob(targetJob);
                    jobObject.setPosition(lastPosition++);
                    jobObject.setParentContainer(null);
                    //Amend job execution
                    updateJobExecution(sourceJob, targetJob, targetJobExecutions, jobObject);
                    targetJob.addObject(jobObject);
                }
                // Child objects only change their parent job; unlike top-level objects, they get
                // no position or container change.
                if (!sourceChildObjects.isEmpty()) {
                    for (ChildJobObject childJobObject : sourceChildObjects) {
                        childJobObject.setParentJob(targetJob);
                        targetJob.addChildJobObject(childJobObject);
                    }
                }
                gr.saveAndFlush(targetJob);
            });
            // Locks are released once the write completes and before the source job is removed;
            // the finally block calls unlock on the same list again.
            lockService.unlock(locks);
            // Remove Source Job
            removeJobOperation.run(gr.get(Job.class, request.getSourceJobId()), true);
            // AFTER_JOB_GROUP_CHANGE
            ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.async(IctService.REASON.AFTER_JOB_GROUP_CHANGE));
            addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.SUCCEEDED, null);
            return new MergeJobResponseDto().setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.SUCCEEDED).
                setMessage(Lang.get("services.merge.job.success", requestSourceJob.getName(), requestTargetJob.getName()));
        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            // When the target is running (the pending path), locks are kept; in every other case,
            // including exceptions, they are released here.
            if (!isTargetJobRunning) {
                lockService.unlock(locks);
            }
        }
    }

    /**
     * Builds one entry per blocking job, reporting type, target storage type, merge slot, whether
     * it replicates from backup, and its vid.
     */
    private MergeJobDto toMergeJobDto(Job job) throws JobServiceException {
        return new MergeJobDto()
            .setId(job.getId())
            .setName(job.getName())
            .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
            .setMergeJobSlot(job.getMergeJobSlot())
            .setTargetStorageType(DtoHelperService.convertTo(ApiConstants.JOB_TARGET_STORAGE_TYPE.class, job.getTargetStorageType())
            ).setFromBackup(jobService.isReplicationFromBackup(job)).setVid(InventoryTypeService.toVid(job));
    }

    /**
     * SUCCEEDED raises one event, with flag true. FAILED raises two failure events, with flags
     * true and false, both carrying the time spent. Any other value, in practice PENDING, raises
     * two pending events. The descriptor is built with a null vid, so it describes only the job
     * type.
     */
    private void addEventMergeJob(Job requestSourceJob, Job requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE mergeJobResponse, Integer timeSpent) {
        JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(
                requestSourceJob.getType(),
                requestSourceJob.getTargetStorageType()),
                requestSourceJob.getHvType(),
                null);
        if (MERGE_JOB_RESPONSE.SUCCEEDED == mergeJobResponse) {
            alerter.alarmInfo(EventConstants.SOURCE.JOB,
                new JobMergeSucceededEvent(requestSourceJob, requestTargetJob, true, descriptor));
        } else if (MERGE_JOB_RESPONSE.FAILED == mergeJobResponse) {
            alerter.alarmInfo(EventConstants.SOURCE.JOB,
                new JobMergeFailedEvent(requestSourceJob, requestTargetJob, true, timeSpent, descriptor));
            alerter.alarmInfo(EventConstants.SOURCE.JOB,
                new JobMergeFailedEvent(requestSourceJob, requestTargetJob, false, timeSpent, descriptor));
        } else {
            alerter.alarmInfo(EventConstants.SOURCE.JOB,
                new JobMergePendingEvent(requestSourceJob, requestTargetJob, true, descriptor));
            alerter.alarmInfo(EventConstants.SOURCE.JOB,
                new JobMergePendingEvent(requestSourceJob, requestTargetJob, false, descriptor));
        }
    }

    /**
     * Any existing lock, shared or exclusive, is accepted only if one of its reasons is
     * `MERGE_JOB`. In that case the existing lock result is reused and added to the list when not
     * null. Any other lock fails at once. An unlocked source gets a new exclusive `MERGE_JOB`
     * lock; if that lock is refused, the blocking activity is logged and a failure response is
     * returned.
     */
    private MergeJobResponseDto handleSourceJobLock(List<LockResult> locks, Job sourceJob) {
        LockedStatus sourceLockedStatus = lockService.getLockedStatus(sourceJob);

        boolean isSourceLocked = sourceLockedStatus.isExclusive() || sourceLockedStatus.isShared();
        if (isSourceLocked) {
            // If source job is in locked because of merging job, short-circuit.
            // We need to get the locked result to be able to unlock later
            if (sourceLockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.MERGE_JOB)) {
                // The result is fetched so that this run can release a lock it did not itself
                // create.
                LockResult sourceJobLock = lockService.getLockedResult(sourceJob);
                if (null != sourceJobLock) {
                    locks.add(sourceJobLock);
                }
                return new MergeJobResponseDto().setResponse(MERGE_JOB_RESPONSE.SUCCEEDED).
                    setMessage(Lang.get("services.job.merge.source.locked", sourceJob.getName()));
            } else {
                return new MergeJobResponseDto().setResponse(MERGE_JOB_RESPONSE.FAILED).
                    setMessage(Lang.get("services.job.merge.had.locked", sourceJob.getName()));
            }
        }
        // Else apply exclusive lock reason MERGE_JOB to source job
        LockResult sourceLock = lockService.lock(
            LockRequest.exclusive(sourceJob, MERGE_LOCK_OWNER, true, LockingConstants.LOCK_REASON.MERGE_JOB));

        if (sourceLock.notGranted()) {
            alerter.l7info("services.job.merge.cannot.lock",
                sourceJob.getName(), LockUtils.getBlockingActivity(sourceLock, gr));
            return new MergeJobResponseDto().setResponse(MERGE_JOB_RESPONSE.FAILED).
                setMessage(Lang.get("services.job.merge.cannot.lock", sourceJob.getName()));
        }
        locks.add(sourceLock);
        return new MergeJobResponseDto().setResponse(MERGE_JOB_RESPONSE.SUCCEEDED).
            setMessage(Lang.get("services.job.merge.source.locked", sourceJob.getName()));
    }


    /**
     * Unlike the source, a target lock is never reused, even one with reason `MERGE_JOB`; any
     * shared or exclusive lock fails. A new lock is exclusive with reason `MERGE_JOB` under the
     * default owner, and a refusal is logged with the blocking activity.
     */
    private MergeJobResponseDto handleTargetJobLock(List<LockResult> locks, Job targetJob) {
        LockedStatus targetLockedStatus = lockService.getLockedStatus(targetJob);
        boolean isTargetLocked = targetLockedStatus.isExclusive() || targetLockedStatus.isShared();
        if (isTargetLocked) {
            return new MergeJobResponseDto().setResponse(MERGE_JOB_RESPONSE.FAILED).
                setMessage(Lang.get("services.job.merge.had.locked", targetJob.getName()));
        }
        // Else apply exclusive lock to target job
        LockResult targetLock = lockService.lock(
            LockRequest.exclusive(targetJob, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.MERGE_JOB));

        if (targetLock.notGranted()) {
            alerter.l7info("services.job.merge.cannot.lock",
                targetJob.getName(), LockUtils.getBlockingActivity(targetLock, gr));
            return new MergeJobResponseDto().setResponse(MERGE_JOB_RESPONSE.FAILED).
                setMessage(Lang.get("services.job.merge.cannot.lock", targetJob.getName()));
        }
        locks.add(targetLock);
        return new MergeJobResponseDto().setResponse(MERGE_JOB_RESPONSE.SUCCEEDED).
            setMessage(Lang.get("services.job.merge.target.locked", targetJob.getName()));
    }

    /**
     * Both jobs are checked even when the first already fails, so the message can name both.
     * Example: source blocked by two jobs and target by none gives the single-job message with the
     * source name and two DTOs. If `canRemove` is false but both blocking lists are empty, the
     * else branch reports the target with an empty list.
     */
    private MergeJobResponseDto checkBlockingJobs(Job requestSourceJob, Job requestTargetJob, DateTime startTime) throws JobServiceException {
        CanRemoveJobResponse sourceJobReference = jobService.canRemove(requestSourceJob);
        CanRemoveJobResponse targetJobReference = jobService.canRemove(requestTargetJob);
        if (!sourceJobReference.canRemove() ||
            !targetJobReference.canRemove()) {
            String message;
            List<Job> sourceJobsBlocking = sourceJobReference.getBlockingJobs();
            List<Job> targetJobsBlocking = targetJobReference.getBlockingJobs();
            List<Job> jobListBlocking = new ArrayList<>(sourceJobsBlocking.size() + targetJobsBlocking.size());
            if (!sourceJobsBlocking.isEmpty() && !targetJobsBlocking.isEmpty()) {
                message = Lang.get("services.merge.job.blocking.both",
                    requestSourceJob.getName(), requestTargetJob.getName());
                jobListBlocking.addAll(sourceJobsBlocking);
                jobListBlocking.addAll(targetJobsBlocking);
            } else if (!sourceJobsBlocking.isEmpty()) {
                message = Lang.get("services.merge.job.blocking", requestSourceJob.getName());
                jobListBlocking.addAll(sourceJobsBlocking);
            } else {
                message = Lang.get("services.merge.job.blocking", requestTargetJob.getName());
                jobListBlocking.addAll(targetJobsBlocking);
            }
            //Convert to dto
            List<MergeJobDto> dtoList = new ArrayList<>(jobListBlocking.size());
            for (Job job : jobListBlocking) {
                dtoList.add(toMergeJobDto(job));
            }
            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED, Seconds.secondsBetween(startTime, endTime).getSeconds());
            return new MergeJobResponseDto().setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED).setMessage(message).setMergeJobDtos(dtoList);
        }
        return null;
    }

    private void mergeReIpOption(Job sourceJob, Job targetJob) {
        // TODO Implement
    }

    /**
     * Copies the six full-backup fields as a unit; day of month is read with argument false.
     */
    private void mergeFullBackupSettingOption(Job sourceJob, Job targetJob) {
        targetJob.getJobOptions()
            .setFullBackupDayOfMonth(sourceJob.getJobOptions().getFullBackupDayOfMonth(false))
            .setFullBackupDayOfWeek(sourceJob.getJobOptions().getFullBackupDayOfWeek())
            .setFullBackupEveryJobRuns(sourceJob.getJobOptions().getFullBackupEveryJobRuns())
            .setFullBackupMode(sourceJob.getJobOptions().getFullBackupMode())
            .setFullBackupRunSettingsType(sourceJob.getJobOptions().getFullBackupRunSettingsType())
            .setRunFullOnPreFullFailed(sourceJob.getJobOptions().getRunFullOnPreFullFailed());
    }

    /**
     * Finds steps of the source job whose `sourceVid` matches this object. Every target execution
     * is re-owned by the target job. The inner loop points every step at each execution in turn,
     * so with executions E1 and E2 every step ends up on E2. Both lists are saved, and any
     * exception is wrapped.
     */
    private void updateJobExecution(Job sourceJob, Job targetJob, List<JobExecution> targetJobExecutions, JobObject jobObject) throws JobServiceException{
        try {
            List<JobExecutionStep> jobExecutionSourceJoSteps = gr.getMultipleByAttribute(JobExecutionStep.class, null,
                "job", sourceJob, "sourceVid", jobObject.getSourceVid());
            if (!jobExecutionSourceJoSteps.isEmpty() && !targetJobExecutions.isEmpty()) {
                for (JobExecution jobExecution : targetJobExecutions) {
                    jobExecution.setJob(targetJob);
                    for (JobExecutionStep jobExecutionStep : jobExecutionSourceJoSteps) {
                        jobExecutionStep.setJob(targetJob);
                        jobExecutionStep.setJobExecution(jobExecution);
                    }
                }
                gr.save(targetJobExecutions);
                gr.save(jobExecutionSourceJoSteps);
            }
        } catch (Exception e) {
            throw new JobServiceException(e);
        }
    }

    /**
     * Runs its own write, separate from the merge write, storing the source job's vid as the
     * target's pending merge slot.
     */
    private void updateJobMergeSlot(Job sourceJob, Job targetJob) throws Exception {
        gr.write(() -> {
            targetJob.setMergeJobSlot(InventoryTypeService.toVid(sourceJob));
            gr.saveAndFlush(targetJob);
        });
    }

    /**
     * Running means an exclusive lock with reason `RUN`; a shared lock, or an exclusive lock
     * without `RUN`, counts as not running.
     */
    private boolean isTargetJobRunning(Job requestTargetJob) {
        LockedStatus targetLockedStatus = lockService.getLockedStatus(requestTargetJob);
        return targetLockedStatus.isExclusive() && targetLockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.RUN);
    }

    /**
     * Returns the target's executions, or the source's when the target has none and the source has
     * some. Example: source with 2 and target with 0 yields the source's 2, which
     * `updateJobExecution` then moves onto the target job.
     */
    private List<JobExecution> resolveTargetJobExecution(Job sourceJob, Job targetJob) {
        List<JobExecution> sourceJobExecutions = gr.getMultipleByAttribute(JobExecution.class, null,
            "job", sourceJob);
        List<JobExecution> targetJobExecutions = gr.getMultipleByAttribute(JobExecution.class, null,
            "job", targetJob);
        if (!sourceJobExecutions.isEmpty() && targetJobExecutions.isEmpty()) {
            targetJobExecutions = sourceJobExecutions;
        }
        return targetJobExecutions;
    }

    /**
     * Non-static inner class, so instances can only be created through an existing
     * `MergeJobOperation` instance.
     */
    public class Request {
        private long sourceJobId;
        private long targetJobId;

        public Request(long sourceJobId, long targetJobId) {
            this.sourceJobId = sourceJobId;
            this.targetJobId = targetJobId;
        }

        public long getSourceJobId() {
            return sourceJobId;
        }

        public long getTargetJobId() {
            return targetJobId;
        }
    }

    /**
     * Holds a merge result and message; `lockReason` stays null until `setLockReason` is called.
     */
    public class Response {
        private MERGE_JOB_RESPONSE mergeResult;
        private String message;
        private LockingConstants.LOCK_REASON lockReason;

        public Response(MERGE_JOB_RESPONSE mergeResult, String message) {
            this.mergeResult = mergeResult;
            this.message = message;
        }

        public MERGE_JOB_RESPONSE getMergeResult() {
            return mergeResult;
        }

        public Response setMergeResult(MERGE_JOB_RESPONSE mergeResult) {
            this.mergeResult = mergeResult;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public LockingConstants.LOCK_REASON getLockReason() {
            return lockReason;
        }

        public Response setLockReason(LockingConstants.LOCK_REASON lockReason) {
            this.lockReason = lockReason;
            return this;
        }
    }

    /**
     * Exchange and SQL modes are merged independently, and each is copied only when the source is
     * not `NONE` and the target is `NONE`. Example: source SQL mode set and target SQL `NONE`
     * copies it, while a target Exchange mode already set stays unchanged.
     */
    private void mergeLogTruncationOption(Job sourceJob, Job targetJob){
        LOG_TRUNCATION_MODE logExTruncationModeSource = sourceJob.getJobOptions().getExchangeLogTruncationMode();
        LOG_TRUNCATION_MODE logSqlTruncationModeSource = sourceJob.getJobOptions().getSqlLogTruncationMode();
        LOG_TRUNCATION_MODE logExTruncationModeTarget = targetJob.getJobOptions().getExchangeLogTruncationMode();
        LOG_TRUNCATION_MODE logSqlTruncationModeTarget = targetJob.getJobOptions().getSqlLogTruncationMode();
        if(LOG_TRUNCATION_MODE.NONE != logExTruncationModeSource && LOG_TRUNCATION_MODE.NONE == logExTruncationModeTarget){
            targetJob.getJobOptions().setExchangeLogTruncationMode(logExTruncationModeSource);
        }
        if(LOG_TRUNCATION_MODE.NONE != logSqlTruncationModeSource && LOG_TRUNCATION_MODE.NONE == logSqlTruncationModeTarget){
            targetJob.getJobOptions().setSqlLogTruncationMode(logSqlTruncationModeSource);
        }
    }

    /**
     * Same rule as log truncation: the source mode fills the target only when the target is `NONE`
     * and the source is not.
     */
    private void mergeAppAwareOption(Job sourceJob, Job targetJob){
        APP_AWARE_MODE appAwareModeSource = sourceJob.getJobOptions().getApplicationAwareMode();
        APP_AWARE_MODE appAwareModeTarget = targetJob.getJobOptions().getApplicationAwareMode();
        if(APP_AWARE_MODE.NONE != appAwareModeSource && APP_AWARE_MODE.NONE == appAwareModeTarget){
            targetJob.getJobOptions().setApplicationAwareMode(appAwareModeSource);
        }
    }
    /**
     * Returns true as soon as any object's target storage vid resolves to a `BackupRepository`
     * that is incremental with full backup; it returns false for no objects or no match.
     */
    private boolean hasFullBackupSetting(Job job) {
        List<JobObject> jobObjects = job.getObjects();
        if(jobObjects.isEmpty()) {
            return false;
        }
        for(JobObject jo : jobObjects){
            Identifiable sourceItem = InventoryUtils.get(gr, jo.getTargetStorageVid());
            if(sourceItem instanceof BackupRepository && ((BackupRepository) sourceItem).isIncrementalWithFullBackup()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Top-level and child objects of each job are pooled. Source entries pass through `distinct`,
     * which uses `equals`, and are kept when any target entry has an equal source vid. Each source
     * is compared against every target entry.
     */
    private List<SourceObject> getSameWorkloadObjects(List<JobObject> sourceJobObjects, List<ChildJobObject> sourceChildObjects,
                                                      List<JobObject> targetJobObjects, List<ChildJobObject> targetChildObjects) {
        List<SourceObject> sourceObjects = new ArrayList<>(sourceJobObjects);
        List<SourceObject> targetObjects = new ArrayList<>(targetJobObjects);
        if (!sourceChildObjects.isEmpty()) {
            sourceObjects.addAll(sourceChildObjects);
        }
        if (!targetChildObjects.isEmpty()) {
            targetObjects.addAll(targetChildObjects);
        }
        return sourceObjects.stream().distinct().filter(source -> targetObjects.stream()
                .anyMatch(target -> target.getSourceVid().equals(source.getSourceVid()))
        ).collect(Collectors.toList());
    }

    /**
     * Carries the same two ids as `Request`, as a separate type for `canMerge`.
     */
    public class CanMergeRequest extends Request {

        public CanMergeRequest(long sourceJobId, long targetJobId) {
            super(sourceJobId, targetJobId);
        }
    }

    /**
     * `message` holds the first failed check's reason, or an empty string when `canMerge` is true.
     */
    public class CanMergeResponse {
        private boolean canMerge;
        private String message;

        public CanMergeResponse(boolean canMerge, String message) {
            this.canMerge = canMerge;
            this.message = message;
        }

        public boolean isCanMerge() {
            return canMerge;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Runs in one read, and checks run in order with the first failure setting the reason: pending
     * merge slot on target, hypervisor type, job type, both using policy groups, only target using
     * one, tape storage, unsupported type, transporters. A policy group on the source alone does
     * not block the merge here.
     */
    public CanMergeResponse canMerge(final CanMergeRequest request) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job sourceJob = gr.get(Job.class, request.getSourceJobId());
                Job targetJob = gr.get(Job.class, request.getTargetJobId());
                // The integration is looked up by the source hypervisor type before any check, but
                // is used only by the final transporter check.
                JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(sourceJob.getHvType());
                boolean canMerge = false;
                String reason = "";
                if (targetJob.getMergeJobSlot() != null) {
                    reason = Lang.get("services.job.merge.had.locked", targetJob.getName());
                } else if (sourceJob.getHvType() != targetJob.getHvType()) {
                    reason = Lang.get("services.merge.job.error.hypervisor.type", sourceJob.getName(), targetJob.getName());
                } else if (sourceJob.getType() != targetJob.getType()) {
                    reason = Lang.get("services.merge.job.error.job.type", sourceJob.getName(), targetJob.getName());
                } else if (sourceJob.getPolicyRuleGroup() != null && targetJob.getPolicyRuleGroup() != null) {
                    reason = Lang.get("services.merge.job.error.use.policy.view", sourceJob.getName(), targetJob.getName());
                } else if (sourceJob.getPolicyRuleGroup() == null  && targetJob.getPolicyRuleGroup() != null) {
                    reason = Lang.get("services.merge.job.error.mix.policy.view", targetJob.getName());
                } else if (Job.TARGET_STORAGE_TYPE.TAPE == sourceJob.getTargetStorageType() ||
                    Job.TARGET_STORAGE_TYPE.TAPE == targetJob.getTargetStorageType()) {
                    reason = Lang.get("services.job.merge.not.support.storage.tape");
                } else if (isJobTypeNotSupported(sourceJob.getType()) || isJobTypeNotSupported(targetJob.getType())) {
                    reason = Lang.get("services.job.merge.unsupported.job.type");
                } else if (!integration.canMergeTargetTransporters(sourceJob, targetJob) || !canMergePrimaryTransporters(sourceJob, targetJob)) {
                    reason = Lang.get("services.job.merge.transporter.not.support", targetJob.getName(), sourceJob.getName());
                } else {
                    canMerge = true;
                }
                return (T) new CanMergeResponse(canMerge, reason);
            }
        });
    }

    /**
     * The only supported types are `BACKUP`, `BACKUP_COPY`, `REPLICATION` and `FILE_LEVEL`; every
     * other type returns true.
     */
    private boolean isJobTypeNotSupported(Job.TYPE jobType) {
        return jobType != Job.TYPE.BACKUP && jobType != Job.TYPE.BACKUP_COPY &&
            jobType != Job.TYPE.REPLICATION && jobType != Job.TYPE.FILE_LEVEL;
    }

    /**
     * Same-workload entries carry only the object's source vid and name.
     */
    public MergeJobSameWorkloadDto toMergeJobDto(SourceObject sourceObject) {
        return new MergeJobSameWorkloadDto().setVid(sourceObject.getSourceVid()).setName(sourceObject.getName());
    }

    /**
     * Resolves the inventory item for the object's source vid inside a read and returns its
     * subtype, which `run` uses to detect mixed instances.
     */
    private String getSubTypeInstance(final SourceObject sourceObject) throws Exception {
        return (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Identifiable localSourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
                return (T) InventoryTypeService.getSubType(localSourceItem);
            }
        });
    }

    /**
     * Each side is classed as auto (no source transporter and no manual mappings), per-VM (type
     * `ALL` with an explicit transporter) or, for the source only, per-host (any mapped
     * transporter). Only four pairs merge: auto/auto, per-VM/per-VM with the same transporter id,
     * per-VM source/auto target, and per-host source/auto target. Auto source with per-VM target
     * returns false.
     */
    private boolean canMergePrimaryTransporters(Job sourceJob, Job targetJob) throws Exception {
        boolean canMerge = false;
        TransporterHost sourceTransporter = sourceJob.getJobOptions().getSourceTransporterHost();
        TransporterHost targetTransporter = targetJob.getJobOptions().getSourceTransporterHost();
        //Check primary transporter manual per proxy type of source/target job
        //and primary transporter manual per host type of source job
        boolean isSourceAutoSelected = sourceTransporter == null && getManuallyConfiguredTransporter(sourceJob.getJobOptions()).isEmpty();
        boolean isTargetAutoSelected = targetTransporter == null && getManuallyConfiguredTransporter(targetJob.getJobOptions()).isEmpty();
        boolean isSourcePerVmTransporterSelected = JobOptions.TRANSPORTER_TYPE.ALL.equals(sourceJob.getJobOptions().getTransporterType()) && sourceTransporter != null;
        boolean isTargetPerVmTransporterSelected = JobOptions.TRANSPORTER_TYPE.ALL.equals(targetJob.getJobOptions().getTransporterType()) && targetTransporter != null;
        boolean isSourcePerHostTransporterSelected = !getManuallyConfiguredTransporter(sourceJob.getJobOptions()).isEmpty();
        if (isSourceAutoSelected && isTargetAutoSelected) {
            //Automatic <-> automatic
            canMerge = true;
        } else if (isSourcePerVmTransporterSelected && isTargetPerVmTransporterSelected && sourceTransporter.getId().equals(targetTransporter.getId())) {
            //Manual per proxy <-> manual per proxy with the same proxy server
            canMerge = true;
        } else if (isSourcePerVmTransporterSelected && isTargetAutoSelected) {
            //Manual per proxy <-> automatic
            canMerge = true;
        } else if (isSourcePerHostTransporterSelected && isTargetAutoSelected) {
            //Manual per host <-> automatic
            canMerge = true;
        }
        return canMerge;
    }

    /**
     * Collects the transporter host from each mapping, skipping mappings without one; no mappings
     * gives an empty list.
     */
    private List<TransporterHost> getManuallyConfiguredTransporter(JobOptions jobOptions) throws Exception {
        List<TransporterMapping> transporterMappings = getTransporterMappings(jobOptions);
        if (transporterMappings.isEmpty()) {
            return Collections.emptyList();
        }
        List<TransporterHost> transporterHosts = new ArrayList<>();
        for (TransporterMapping mapping : transporterMappings) {
            if (mapping.getTransporterHost() != null) {
                transporterHosts.add(mapping.getTransporterHost());
            }
        }
        return transporterHosts;
    }

    /**
     * Reattaches the options inside a read so their transporter mapping collection can be
     * accessed.
     */
    private List<TransporterMapping> getTransporterMappings(final JobOptions options) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                JobOptions innerJobOptions = gr.reattach(options);
                List<TransporterMapping> transporterMappings = innerJobOptions.getTransporterMapping();
                return (T) transporterMappings;
            }
        });
    }
}
