/*
 * Exposes job management operations as remoting API methods. Every public remoting method carries
 * a Spring Security annotation; most validate input, resolve entities through the generic
 * resolver, delegate to the job service or a related service, and wrap failures in
 * JobManagementException. Jobs are loaded through getJobInternal, which turns a null id or a
 * missing row into that exception, and toDto or toMergeJobDto turns the entity into an API DTO.
 * Editing follows a lock protocol: getJobForEditing returns a lock uuid that refreshExclusiveLock
 * and dropExclusiveLock take back, and saveJob stores the edited DTO. Saving and cloning open
 * site-recovery attachment streams into a list that the calling method closes in its finally
 * block.
 */
package com.company.product.services.job.management.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.core.dto.IdListResponse;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticRequest;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticResponse;
import com.company.product.api.services.job.management.JobManagement;
import com.company.product.api.services.job.management.JobManagementException;
import com.company.product.api.services.job.management.call.CanMergeJobRequest;
import com.company.product.api.services.job.management.call.CanMergeJobResponse;
import com.company.product.api.services.job.management.call.MergeJobRequest;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationRequestDto;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationResponseDto;
import com.company.product.api.services.job.management.dto.CheckAllSavepointEncryptionResponseDto;
import com.company.product.api.services.job.management.dto.CheckCorrectSavepointPasswordRequestDto;
import com.company.product.api.services.job.management.dto.CheckCorrectSavepointPasswordResponseDto;
import com.company.product.api.services.job.management.dto.CheckReplicationStateResponse;
import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.GetDependentJobsResponseDto;
import com.company.product.api.services.job.management.dto.GetSavepointListRequest;
import com.company.product.api.services.job.management.dto.GetSavepointListResponse;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobLastRunRetentionSettingsInfo;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.MergeJobDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.PostMessageRequestDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.management.dto.RemoveJobResponseDto;
import com.company.product.api.services.job.management.dto.ReplicaStateDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobPriorityDto;
import com.company.product.api.services.job.management.dto.SaveJobRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.api.services.job.management.dto.SaveJobRetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobSchedulesDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsAttachmentDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.api.services.job.management.dto.SourceRequestDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.api.services.job.management.dto.VerifyEncryptionSettingResponseDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.call.CanMergeJobServiceRequest;
import com.company.product.services.job.management.core.call.CanMergeJobServiceResponse;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.call.CanRemoveScheduleResponse;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.MergeJobServiceRequest;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobFilter;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.facade.operations.GetSavepointListOperation;
import com.company.product.services.job.management.facade.operations.GetSavepointsOperation;
import com.company.product.services.job.management.facade.security.JobRevertibleClosure;
import com.company.product.services.job.management.facade.security.JobRevertingSupport;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusServiceException;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.transporter.facade.TransporterDtoHelperService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.nakivo.nbr.controller.utils.HashUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bound to the JobManagement remoting interface. Its only fields are injected
 * collaborators that no method here reassigns, so calls share nothing but what those services
 * share.
 */
@Service
@RemotingApiAction(JobManagement.class)
public class JobFacade implements JobManagement {

    @Autowired
    private JobService jobService;

    /**
     * Generic resolver behind the direct entity lookups here (jobs, groups, site recovery actions,
     * savepoints, inventory items) and behind the list, count and read-block queries.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private JobDtoConversionService jobDtoConversionService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Applies one editor step's reverting rules to the incoming DTO against the stored job;
     * saveJob runs it once per step for existing jobs.
     */
    @Autowired
    private JobRevertibleClosure revertibleClosure;

    /**
     * Alerter picked by the jobs qualifier; it writes the per-job lines of the bulk destination
     * change, reports a failed lock release in getJobForEditing and logs a schedule position that
     * run cannot resolve.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private PolicyService policyService;

    @Autowired
    private SelfBackupService selfBackupService;

    /**
     * Settings store read and written by key: the data consistency check finished flag and the two
     * backup encryption preferences.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Savepoint listing is delegated as a whole to this operation and the next one; neither adds
     * any checks here.
     */
    @Autowired
    private GetSavepointsOperation getSavepointsOperation;

    @Autowired
    private GetSavepointListOperation getSavepointListOperation;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;

    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private JobSummaryService jobSummaryService;

    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;

    /**
     * Returns the ids of every job jobService.getByName returns for the name, which may be none.
     * Validation happens before the try, so its failure is not wrapped, while any lookup failure
     * is.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public IdListResponse getJobId(String name) throws JobManagementException {
        ValidationUtils.assertNotEmpty(name, 3, "common.error.length.value", "name");

        try {
            List<Job> jobList = jobService.getByName(name);
            List<Long> idList = CommonUtils.extractIdsToList(jobList);

            return new IdListResponse(idList);
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewJob(authentication, #id)")
    public <T extends JobDto> T getJob(Long id) throws JobManagementException {
        // The id check runs before the lookup so a malformed id fails with the validation message
        // rather than as a missing item.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        // getJobInternal sits outside the try because it already throws JobManagementException;
        // only the conversion step is wrapped here.
        Job job = getJobInternal(id);
        try {
            return toDto(job, null, false);

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Builds DTOs in the order of idList. A job whose type the caller may not view is skipped
     * without error, while an id with no job aborts the whole call.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListResponse<JobDto> getJobs(Long[] idList) throws JobManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");

        try {
            List<JobDto> dtoList = new ArrayList<>(idList.length);
            // Fetched once before the loop so the type check per job is a list lookup instead of a
            // service call.
            List<Job.TYPE> jts = jobService.collectCanViewJobTypes();
            for (Long id : idList) {
                Job job = getJobInternal(id);
                if (jts.contains(job.getType())) {
                    dtoList.add(toDto(job, null, false));
                }
            }

            return new ListResponse<>(dtoList);

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Thin pass-through; jobIdList reaches the service without validation and any failure is
     * wrapped.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public boolean hasAnyImmutableBackup(Long[] jobIdList) throws JobManagementException {
        try {
            return jobService.hasAnyImmutableBackup(jobIdList);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * True only when the replica VM's power state is exactly ON; any other state, including an
     * unknown one, gives false.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean checkReplicaPowerOn(String replicaVid) {
        VirtualMachine vm = InventoryUtils.getExisting(gr, replicaVid);
        return vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON;
    }

    /**
     * Reports whether the hypervisor no longer finds the replica VM. A discovery failure counts as
     * accessible, so the method returns false rather than throwing.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean checkReplicaInaccessible(String replicaVid) {
        try {
            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, replicaVid);
            return !hypervisorDiscoveryService.exists(replicaVm);
        } catch (HypervisorDiscoveryServiceException e) {
            return false;
        }
    }

    /**
     * Lists jobs as merge DTOs for one page. The total count comes from the query result and can
     * exceed the number of DTOs returned.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListResponse<MergeJobDto> getListJobs(ListRequest request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");

        try {
            // With no filter in the request, the list falls back to sorting by job name.
            DataFilter filter = (request != null && request.getFilter() != null) ? request.getFilter() : DataFilter.createSortedBy(JobFilter.NAME);
            ListResult<Job> list = gr.getList(Job.class, FilterUtils.convertCriteria(JobFilter.class, filter));

            List<Job> jobs = list.getList();
            List<MergeJobDto> dtoList = new ArrayList<>(jobs.size());
            for (Job job : jobs) {
                // Each job costs several extra lookups in toMergeJobDto (lock status, storages,
                // encryption state), so page size drives the cost of this call.
                dtoList.add(toMergeJobDto(job));
            }

            return new ListResponse<>(dtoList, list.getTotalCount().intValue());

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Computes the schedules in effect across the given jobs. excludeJobId may be null; a non-null
     * value must be a valid id.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_BACKUP_JOB_OPTIONS",
            "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS"
    })
    public ListResponse<ScheduleDto> getEffectiveSchedules(@N Long excludeJobId, Long[] idList)
            throws JobManagementException {
        ValidationUtils.assertNullOrValidId(excludeJobId, "common.error.valid.id", "id");
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");

        try {
            return new ListResponse<>(jobDtoConversionService.getEffectiveSchedules(excludeJobId, idList));
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Opens a job for editing and returns its DTO with a lock uuid the client must pass back. An
     * idle job gets an exclusive edit lock; a running job, or a caller already holding a lock,
     * takes the shared path. On that path, cached options in the save slot are returned when
     * present. Only an exclusive lock created in this call is dropped on failure.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canGetJobForEditing(authentication, #id)")
    public <T extends JobDto> T getJobForEditing(Long id, @N String lockUuid) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        Job job = getJobInternal(id);

        boolean wasCreated = false;
        try {
            LockedStatus lockedStatus = lockService.getLockedStatus(job);
            // The job counts as running only when it holds an exclusive lock whose reasons include
            // RUN; an exclusive lock held for editing alone does not count.
            boolean isRunningJob = lockedStatus.isExclusive() && lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.RUN);
            // Asks the job service whether the given uuid (null on a first open) already holds a
            // lock on this job, taking the running state into account.
            boolean isLocked = jobService.isLocked(lockUuid, id, isRunningJob);
            if (!isLocked && !isRunningJob) {
                // Exclusive lock
                lockUuid = jobService.lockJobForEditing(job);
                // Set so the catch block releases this exclusive lock if the DTO conversion fails;
                // otherwise the job would stay locked for a client that never got the uuid.
                wasCreated = true;

            } else {
                // Shared lock

                if (!isLocked) {
                    // A running job that the caller has not locked yet gets a lock for editing
                    // while it runs; a caller that already holds one keeps its uuid.
                    lockUuid = jobService.lockRunningJobForEditing(job.getId());
                }

                // Return cached job options in DTO
                if (job.getSaveSlot() != null) {
                    // The save slot holds JSON options saved earlier. They are deserialized with
                    // the shared Gson instance and returned with the current lock uuid in place of
                    // a fresh conversion of the entity.
                    Gson gson = SerializationUtils.getSharedGsonInstance();
                    return (T) gson.fromJson(job.getSaveSlot(), JobDto.class).setLockUuid(lockUuid);
                }
            }
            // Reached on the exclusive path and on the shared path when the save slot is empty;
            // isRunningJob marks the DTO as the edit of a running job.
            return toDto(job, lockUuid, isRunningJob);

        } catch (Throwable t) {
            // A failure while releasing the lock is only logged, so the original failure is what
            // reaches the caller.
            if (wasCreated) {
                try {
                    jobService.dropExclusiveLock(lockUuid);
                } catch (JobServiceException e) {
                    alerter.error(e);
                }
            }
            throw new JobManagementException(t);
        }
    }

    /**
     * Extends the caller's edit lock. The id and running-edit flag let the job service find the
     * lock kind that getJobForEditing created.
     */
    @PreAuthorize("@JobSecurityCheckService.canGetJobForEditing(authentication, #id)")
    @RemotingApiMethod
    public String refreshExclusiveLock(String uuid, Long id, boolean isEditRunningJob) throws JobManagementException {
        try {
            return jobService.refreshExclusiveLock(uuid, id, isEditRunningJob);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Releases the edit lock by uuid; jobType is used only by the security check.
     */
    @PreAuthorize("@JobSecurityCheckService.canEditBasedOnType(authentication, #jobType)")
    @RemotingApiMethod
    public void dropExclusiveLock(String uuid, ApiConstants.JOB_TYPE jobType) throws JobManagementException {
        try {
            jobService.dropExclusiveLock(uuid);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Returns true when none of the enabled schedules conflicts with self-backup and false at the
     * first conflict found. Schedules of their own type are checked directly. A trigger schedule
     * is checked through the enabled, non-triggered schedules of the job that triggers it.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobSchedule(authentication, #jobType)")
    public boolean checkSchedulesConflictsWithSelfBackup(ApiConstants.JOB_TYPE jobType, ScheduleDto[] dtos) throws JobManagementException {
        try {
            // Null input and multitenant mode both count as no conflict.
            if (dtos == null || VersionService.isMultitenantMode()) {
                return true;
            }

            for (ScheduleDto scheduleDto : dtos) {
                if (!scheduleDto.getEnabled()) {
                    continue;
                }

                // Takes the direct path when the type is set and is not TRIGGER, or when the
                // retention type is set and is not RUN_AFTER_JOB. Example: a TRIGGER schedule with
                // a null retention type goes to the else branch.
                if ((scheduleDto.getType() != null && scheduleDto.getType() != ApiConstants.ScheduleType.TRIGGER) ||
                        (scheduleDto.getScheduleRetentionType() != null && scheduleDto.getScheduleRetentionType() != ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB)) {
                    Schedule jobSchedule = DtoHelperService.create(scheduleDto);
                    if (selfBackupService.hasScheduleConflicts(jobSchedule)) {
                        return false;
                    }
                } else {
                    // Only a trigger item that resolves to a job is followed; any other kind of
                    // trigger item is skipped.
                    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(scheduleDto.getTriggerItem());
                    if (!InventoryUtils.is(typeInfo, ResourceConstants.TYPE.JOB)) {
                        continue;
                    }

                    // The vid is split into type and id, and the id half names the triggering job.
                    Pair<String, Long> jobInfo = InventoryTypeService.fromVid(scheduleDto.getTriggerItem());
                    Long triggerItemId = jobInfo.getTwo();
                    Job jobTrigger = getJobInternal(triggerItemId);

                    for (Schedule jobSchedule : jobService.getEnabledSchedulesFor(jobTrigger)) {
                        // Schedules that are themselves triggered are skipped, so only one level
                        // of the trigger chain is examined.
                        if (jobSchedule.getTriggerItem() != null) {
                            continue;
                        }

                        if (selfBackupService.hasScheduleConflicts(jobSchedule)) {
                            return false;
                        }
                    }
                }
            }

            return true;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Validates and saves a new or edited job DTO. Existing jobs first have every editor step's
     * reverting rules applied against the stored job. Uploaded attachments are bound to site
     * recovery actions, then encryption options are adjusted and storage-specific options forced
     * before the job service saves. Real-time replication jobs saved with an OK result also get
     * the journal service check.
     */
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canSave(authentication, #requestDto)")
    public SaveJobResponseDto saveJob(SaveJobRequestDto requestDto) throws JobManagementException {
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value", "requestDto");
        ValidationUtils.assertNotNull(requestDto.getJob(), "common.error.empty.value", "requestDto.job");

        // Runs before anything is loaded, so duplicated schedule positions are rejected without
        // touching stored data.
        assertNotDuplicatedSchedulePosition(requestDto.getJob().getSchedules());

        JobDto dto = requestDto.getJob();
        JobOptionsDto jobOptionsDto = dto.getOptions();
        // Script timeouts are range-checked only when the script runs in ALWAYS mode; the options
        // DTO must be present, since it is read here without a null check.
        if (ApiConstants.SCRIPT_EXECUTION_MODE.ALWAYS == jobOptionsDto.getPostScriptExecutionMode()) {
            validateJobOptionScriptTimeout(jobOptionsDto.getPostScriptTimeoutInSecs(), jobOptionsDto.getPostScriptTimeoutType(), false);
        }
        if (ApiConstants.SCRIPT_EXECUTION_MODE.ALWAYS == jobOptionsDto.getPreScriptExecutionMode()) {
            validateJobOptionScriptTimeout(jobOptionsDto.getPreScriptTimeoutInSecs(), jobOptionsDto.getPreScriptTimeoutType(), true);
        }

        // Collects every stream opened for attachments so the finally block can close them whether
        // saving succeeds or fails.
        List<BufferedInputStream> inputStreamList = new ArrayList<>();

        try {
            // Apply the reverting rules of every editor step against the stored job
            if (dto.getId() != null) {
                // A DTO built from the stored job is the source each revertible step compares
                // against; a new job (null id) skips this step entirely.
                JobDto source = jobDtoConversionService.create(getJobInternal(dto.getId()));

                for (ApiConstants.JOB_EDITOR_STEPS step : ApiConstants.JOB_EDITOR_STEPS.values()) {
                    revertibleClosure.runAs(source.getType(), step, source, dto, JobRevertingSupport.jobSteps.get(step));
                }
            }

            // Process site recovery step
            processUploadedFilesForSiteRecovery(dto.getActions(), inputStreamList);

            // Check encryption setting before saving
            checkEncryptionSettingBeforeSave(dto);

            // The API enums for hypervisor type and save origin are mapped onto the service enums
            // by DtoHelperService.convertTo.
            SaveJobRequest request = new SaveJobRequest().setDto(dto)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()))
                    .setOrigin(DtoHelperService.convertTo(SaveJobRequest.SAVE_ORIGIN.class, requestDto.getOrigin()));

            // The target storage type must be set, since switching on a null enum throws
            // NullPointerException before any case runs.
            switch (dto.getTargetStorageType()) {
                case DISK: // fallthrough
                case NEW_VM:
                    // Disk and new-VM targets do not use tape appending, so it is cleared before
                    // saving.
                    request.getDto().getOptions().setTapeAppending(null);
                    break;

                case TAPE:
                    // Tape targets are always saved with ACTIVE full backup mode, overriding
                    // whatever the DTO carried.
                    request.getDto().getOptions().setFullBackupMode(ApiConstants.FULL_BACKUP_MODE.ACTIVE);
                    break;

                default:
                    // Any storage type other than DISK, NEW_VM and TAPE is rejected before
                    // anything is saved.
                    throw new FeatureNotSupportedException("Target type " + dto.getTargetStorageType() + " is not supported: ");
            }

            SaveJobResponseDto result = jobService.saveJob(request);

            // The journal service check runs only after a successful save, because it needs the
            // new job id from the result.
            if (request.getDto().getType().equals(ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION) && result.getResult() == SaveJobResponseDto.SAVE_JOB_RESULT.OK) {
                jobService.checkAndInstallJournalService(result.getJobId());
            }

            return result;

        } catch (JobServiceException | IOException e) {
            throw new JobManagementException(e);
        } finally {
            // Close failures are ignored so that one bad stream neither hides the save result nor
            // stops the remaining streams from closing.
            if (!inputStreamList.isEmpty()) {
                for (BufferedInputStream inputStream : inputStreamList) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Moves every object and container of the listed jobs to one destination storage. Each job is
     * opened with getJobForEditing, changed and saved through saveJob with the bulk origin. A
     * failure on one job is logged, its vid is recorded and the loop goes on. The response is
     * success when no job failed, otherwise it lists the failed job vids.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canChangeBulkJobsDestination(authentication)")
    public ChangeBulkJobsDestinationResponseDto changeBulkJobsDestination(ChangeBulkJobsDestinationRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getDestinationVid(), "common.error.empty.value", "request.destinationVid");

        try {
            Long[] jobIds = request.getJobIds();
            String destinationVid = request.getDestinationVid();
            boolean isKeepOldBackups = request.isKeepOldBackups();

            // The destination must exist; its name appears only in the log lines, and its class
            // decides the storage type later.
            Identifiable destination = InventoryUtils.getExisting(gr, destinationVid);
            String destinationName = destination.getName();

            // Keeping old backups maps to FORGET_KEEP_TARGET and otherwise to
            // FORGET_REMOVE_TARGET; the chosen action applies to every object moved in this call.
            SourceObjectDto.NEXT_RUN_ACTION nextRunAction = isKeepOldBackups ? SourceObjectDto.NEXT_RUN_ACTION.FORGET_KEEP_TARGET : SourceObjectDto.NEXT_RUN_ACTION.FORGET_REMOVE_TARGET;

            List<String> failedJobs = new ArrayList<>();

            for (Long jobId : jobIds) {
                String jobName = null;

                try {
                    // A null lock uuid asks for a new lock, so a job already being edited by
                    // someone else may take the shared path or fail and be counted as failed.
                    JobDto dto = getJobForEditing(jobId, null);
                    jobName = dto.getName();
                    boolean hasJobChange = false;
                    alerter.l7info("services.job.bulk.change.destination.job.start", jobName, destinationName, destinationVid, isKeepOldBackups);
                    for (JobObjectDto jobObjectDto : dto.getObjects()) {
                        Identifiable source = InventoryUtils.getExisting(gr, jobObjectDto.getSourceVid());
                        String sourceName = source.getName();

                        String currentTargetStorageVid = jobObjectDto.getTargetStorageVid();
                        Identifiable currentTargetStorage = InventoryUtils.getExisting(gr, currentTargetStorageVid);
                        String currentTargetStorageName = currentTargetStorage.getName();

                        // Objects already on the destination are left as they are and logged as
                        // ignored.
                        boolean hasChangeDestination = !destinationVid.equals(currentTargetStorageVid);

                        if (hasChangeDestination) {
                            hasJobChange = true;

                            // The old target vid is cleared so the next run creates a new target
                            // on the destination, and the next-run action decides the fate of the
                            // old backups.
                            jobObjectDto.setTargetStorageVid(destinationVid)
                                    .setTargetVid(null)
                                    .setNextRunAction(nextRunAction);

                            alerter.l7info("services.job.bulk.change.destination.job.object.change", sourceName, jobName, currentTargetStorageName, currentTargetStorageVid, destinationName, destinationVid);

                        } else {
                            alerter.l7warn("services.job.bulk.change.destination.job.object.ignore", sourceName, jobName, currentTargetStorageName, currentTargetStorageVid);
                        }
                    }

                    // Containers are moved as well; a moved container alone is enough to mark the
                    // job as changed.
                    for (JobContainerDto jobContainerDto : dto.getContainers()) {
                        if (!destinationVid.equals(jobContainerDto.getTargetStorageVid())) {
                            jobContainerDto.setTargetStorageVid(destinationVid);
                            hasJobChange = true;
                        }
                    }

                    // A job with nothing to move is logged as skipped and not saved, which also
                    // avoids a needless save round trip.
                    if (!hasJobChange) {
                        alerter.l7info("services.job.bulk.change.destination.job.skip", jobName, destinationName, destinationVid);

                    } else {
                        // Example: a tape storage destination makes the job a TAPE job, which
                        // saveJob then forces to ACTIVE full backup mode; any other destination
                        // makes it DISK.
                        ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType = destination instanceof TargetTapeBackupStorage ? ApiConstants.JOB_TARGET_STORAGE_TYPE.TAPE : ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK;
                        dto.setTargetStorageType(targetStorageType);
                        saveJob(new SaveJobRequestDto().setJob(dto).setOrigin(SaveJobRequestDto.SAVE_ORIGIN.CHANGE_DESTINATION_BULK));
                        alerter.l7info("services.job.bulk.change.destination.job.success", jobName, destinationName, destinationVid);
                    }

                } catch (Throwable t) {
                    // The root cause message is logged, and the job is recorded as a job vid built
                    // from its id so the client can point at it.
                    alerter.l7error("services.job.bulk.change.destination.job.failed", jobName, destinationName, destinationVid, Utils.getRootCause(t).getMessage());
                    failedJobs.add(InventoryTypeService.toVid(ResourceConstants.TYPE.JOB, jobId));
                }
            }

            // Returns success only when no job failed; otherwise the response carries the failed
            // job vids.
            if (failedJobs.size() == 0) {
                return ChangeBulkJobsDestinationResponseDto.success();
            }

            return ChangeBulkJobsDestinationResponseDto.failed(failedJobs);

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Replaces a job's schedules after validation.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canSaveJobSchedules(authentication, #dto)")
    public void saveJobSchedules(SaveJobSchedulesDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        ValidationUtils.assertNotNull(dto.getSchedules(), "common.error.empty.value", "dto.schedules");

        assertNotDuplicatedSchedulePosition(dto.getSchedules());

        // Without schedule retention a job needs between 1 and MAX_SCHEDULE_PER_JOB schedules;
        // with retention this method puts no bound on the count.
        if (!dto.isScheduleRetention()) {
            ValidationUtils.assertInRange(dto.getSchedules(), 1, CommonConstants.MAX_SCHEDULE_PER_JOB, "common.error.array.length", "dto.schedules", 1, CommonConstants.MAX_SCHEDULE_PER_JOB);
        }

        // Loaded outside the try because getJobInternal already throws JobManagementException for
        // a null or unknown id.
        Job job = getJobInternal(dto.getJobId());
        try {
            jobService.saveJobSchedules(new SaveJobSchedulesRequest(job, dto.getSchedules(), dto.isScheduleRetention(), dto.isPrioritySchedule(), dto.getRetentionPolicy()));
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Replaces a job's retention policy. The policy must be non-null and the job must exist before
     * the service is called.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canSaveJobRetentionPolicy(authentication, #dto)")
    public void saveJobRetentionPolicy(SaveJobRetentionPolicyDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        ValidationUtils.assertNotNull(dto.getRetentionPolicy(), "common.error.empty.value", "dto.retentionPolicy");

        Job job = getJobInternal(dto.getJobId());

        try {
            jobService.saveJobRetentionPolicy(new SaveJobRetentionPolicyRequest(job, dto.getRetentionPolicy()));
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Reports which jobs depend on the given inventory items, optionally leaving one job out. The
     * response carries the blocking jobs as inventory nodes and whether every given item is
     * blocked.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_QUERY_JOB")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GetDependentJobsResponseDto getDependentJobs(@N Long jobId, String[] vidList) throws JobManagementException {
        ValidationUtils.assertNullOrValidId(jobId, "common.error.valid.id", "jobId");
        ValidationUtils.assertNotEmpty(vidList, "common.error.empty.value", "vidList");

        // A null jobId means no job is excluded; a non-null id must name an existing job.
        Job job = jobId != null ? getJobInternal(jobId) : null;
        try {
            // FILTER_TYPE.ALL asks for dependencies of every kind, not only target use.
            GetDependentJobsRequest request = new GetDependentJobsRequest().setVidList(vidList).setExcludeJob(job).setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse dependentResponse = jobService.getDependentJobs(request);

            List<Job> blockingJobs = dependentResponse.getBlockingJobs();
            // The inventory node service is skipped when there are no blocking jobs, and an empty
            // array is returned instead.
            InventoryNode[] blockingDtos = blockingJobs != null && !blockingJobs.isEmpty() ?
                    inventoryNodeService.get(false, blockingJobs) : new InventoryNode[0];

            // Compares counts. Example: with 3 vids of which 3 are blocking it gives true; with 2
            // of 3 it gives false.
            boolean allAreBlocking = vidList.length == dependentResponse.getBlockingVidList().size();

            GetDependentJobsResponseDto response = new GetDependentJobsResponseDto()
                    .setAllAreBlocking(allAreBlocking).setBlockingItems(blockingDtos);

            return response;

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Checks whether a job can be removed and returns the jobs that block removal in an operation
     * check DTO tied to the job.
     */
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDelete(authentication, #jobId)")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public OperationCheckResponseDto canRemove(Long jobId) throws JobManagementException {
        ValidationUtils.assertValidId(jobId, "common.error.valid.id", "jobId");

        Job job = getJobInternal(jobId);
        try {
            CanRemoveJobResponse canRemoveResponse = jobService.canRemove(job);

            return dtoHelperService.create(canRemoveResponse.getBlockingJobs(), job);

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Lists the jobs that use the item as a target. No job is passed to the DTO helper, since no
     * job is being checked.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobTarget(authentication, #jobType)")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public OperationCheckResponseDto isUsedInJobsAsTarget(String itemVid, ApiConstants.JOB_TYPE jobType) throws JobManagementException {
        ValidationUtils.assertValidVid(itemVid, "common.error.valid.vid", "id");

        try {
            Identifiable item = InventoryUtils.getExisting(gr, itemVid);
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(item, Job.FILTER_TYPE.TARGETS));
            return dtoHelperService.create(response.getBlockingJobs(), null);

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Removes a job. keepPhysicalItems is passed through to the service, and the service's result
     * enum is mapped onto the API enum of the same kind.
     */
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDelete(authentication, #id)")
    public RemoveJobResponseDto remove(Long id, boolean keepPhysicalItems) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        Job job = getJobInternal(id);
        try {
            JobService.REMOVE_JOB_RESULT result = jobService.remove(job, keepPhysicalItems);
            return new RemoveJobResponseDto(DtoHelperService.convertTo(RemoveJobResponseDto.REMOVE_JOB_RESULT.class, result));
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Renames a job. The name's length after trimming must be between 1 and 55, and the job must
     * exist.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRename(authentication, #id)")
    public void rename(Long id, String newName) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertTrimmedInRange(newName, 1, 55, "common.error.not.in.valid.range", "newName");

        Job job = getJobInternal(id);

        try {
            jobService.rename(job, newName);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Enables or disables each listed job with USER as the disable reason. The loop stops at the
     * first failure; jobs earlier in the list have already been passed to setEnabledState.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDeleteListJobs(#idList)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_ENABLE, value = true)
    public void enable(Long[] idList, boolean doEnable) throws JobManagementException {
        ValidationUtils.assertValidId(idList, "common.error.valid.id", "idList");

        for (Long id : idList) {
            Job job = getJobInternal(id);
            try {
                jobService.setEnabledState(job, doEnable, Job.DISABLE_REASON.USER);
            } catch (JobServiceException e) {
                throw new JobManagementException(e);
            }
        }
    }

    /**
     * Moves a job into a group, or out of any group when groupId is null. A non-null groupId must
     * name an existing group.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canManage(authentication, #id)")
    public void moveToGroup(Long id, @N Long groupId) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        try {
            Job job = getJobInternal(id);
            Group group = groupId == null ? null : getGroup(groupId);

            jobService.moveToGroup(job, group, false);

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Starts the listed jobs. Each API enum in the request is mapped onto its run-task
     * counterpart. A selected schedule given by position is first translated into that schedule's
     * real id.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void run(RunRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getRunType(), "common.error.empty.value", "request.runType");

        try {
            JobRunTask.RUN_TYPE runType = DtoHelperService.convertTo(JobRunTask.RUN_TYPE.class, request.getRunType());
            JobRunTask.BACKUP_TYPE backupType = DtoHelperService.convertTo(JobRunTask.BACKUP_TYPE.class, request.getBackupType());
            JobRunTask.FULL_BACKUP_MODE fullBackupMode = DtoHelperService.convertTo(JobRunTask.FULL_BACKUP_MODE.class, request.getFullBackupMode());
            JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = DtoHelperService.convertTo(JobRunTask.SITE_RECOVERY_RUN_TYPE.class, request.getSiteRecoveryRunType());
            JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = DtoHelperService.convertTo(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class, request.getRecoveryTimeObjectiveType());
            JobRunTask.FAILOVER_TYPE failoverType = DtoHelperService.convertTo(JobRunTask.FAILOVER_TYPE.class, request.getFailoverType());
            JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType = DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class, request.getCustomKeepSavepointType());

            // Applies only when a schedule is selected and the request says the value is a
            // position rather than an id.
            if (request.getSelectedScheduleId() != null && request.isUseSchedulePosition()) {
                gr.read(() -> {
                    // Only the first job in the list is consulted, so position lookup assumes the
                    // position is meant for that job.
                    Job job = gr.get(Job.class, request.getJobIds()[0]);
                    // Example: with schedules at position 1 (id 41) and position 2 (id 57), a
                    // selected value of 2 becomes 57.
                    JobScheduleProperties schedule = job.getJobSchedules().stream()
                            .filter(s -> s.getPosition().longValue() == request.getSelectedScheduleId().longValue())
                            .findFirst()
                            .orElse(null);

                    // When no schedule has the position, an info line is logged and the value
                    // stays as the caller sent it.
                    if (schedule != null) {
                        request.setSelectedScheduleId(schedule.getId());
                    } else {
                        alerter.l7info("services.job.pre.run.determine.schedule.retention.failed");
                    }
                });
            }

            RunJobRequest runJobRequest = new RunJobRequest().setRunType(runType)
                    .setJobIds(request.getJobIds())
                    .setBackupType(backupType)
                    .setFullBackupMode(fullBackupMode)
                    .setSiteRecoveryRunType(siteRecoveryRunType)
                    .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                    .setRecoveryTimeObjective(request.getRecoveryTimeObjective())
                    .setFailoverType(failoverType)
                    .setSelectedScheduleId(request.getSelectedScheduleId())
                    .setUseLastRunSavepointRetentionSetting(request.isUseLastRunSavepointRetentionSetting())
                    .setCustomKeepSavepointCount(request.getCustomKeepSavepointCount())
                    .setCustomKeepSavepointType(customKeepSavepointType);

            // Source vids are set on the built request before it goes to the service; they limit
            // the run to those sources.
            runJobRequest.setSourceVids(request.getSourceVids());
            jobService.run(runJobRequest);

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }
    
    /**
     * Checks replication state for exactly one job; the range check rejects any other number of
     * ids.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public CheckReplicationStateResponse checkReplicationState(RunRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getRunType(), "common.error.empty.value", "request.runType");
        ValidationUtils.assertInRange(request.getJobIds(), 1, 1, "common.error.array.length", "vidList", 1, 1);

        Long jobId = request.getJobIds()[0];
        // There is no try block here, so exceptions from the service reach the caller as thrown.
        List<ReplicaStateDto> result = jobService.checkReplicationState(jobId, request.getSourceVids(), request.getRunType());
		// An empty or null result becomes a null array in the response, not an empty one.
		ReplicaStateDto[] replicateStateDtos = (result != null && !result.isEmpty()) ? result.toArray(new ReplicaStateDto[0]) : null;
		return new CheckReplicationStateResponse().setReplicaStateDtos(replicateStateDtos).setJobIds(request.getJobIds());
    }

    /**
     * Same check as checkReplicationState but on an unsaved job DTO, so the response carries no
     * job ids.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public CheckReplicationStateResponse checkReplicationStateJob(JobDto jobDto, String[] sourceVids) throws JobManagementException {
        List<ReplicaStateDto> result = jobService.checkReplicationState(jobDto, sourceVids);
		ReplicaStateDto[] replicateStateDtos = (result != null && !result.isEmpty()) ? result.toArray(new ReplicaStateDto[0]) : null;
		return new CheckReplicationStateResponse().setReplicaStateDtos(replicateStateDtos).setJobIds(null);
    }
    
    /**
     * Resets replica states taken from an earlier check response. isPowerOnSourceVm is passed
     * through to the service.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void resetReplicationState(CheckReplicationStateResponse request, boolean isPowerOnSourceVm) throws JobManagementException {
        try {
            // Arrays.asList wraps the response array as a fixed-size list.
            jobService.resetReplicationState(Arrays.asList(request.getReplicaStateDtos()), isPowerOnSourceVm);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }
    
    /**
     * Stops the listed jobs, optionally only some sources. The stop type is mapped from the
     * request, while the reason is always MANUAL with a localized description.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void stop(StopRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getStopType(), "common.error.empty.value", "request.stopType");

        try {
            StopJobRequest stopJobRequest = new StopJobRequest()
                    .setJobIds(request.getJobIds())
                    .setStopType(DtoHelperService.convertTo(JobRunTask.STOP_TYPE.class, request.getStopType()))
                    .setReason(JobRunTask.STOP_REASON.MANUAL)
                    .setReasonDescription(Lang.get("services.job.stop.reason"));

            stopJobRequest.setSourceVids(request.getSourceVids());
            jobService.stop(stopJobRequest);

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Sends a message to a job. The job must exist, and the API message enum is mapped onto the
     * common job message enum.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    public void postMessage(PostMessageRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertValidId(request.getJobId(), "common.error.valid.id", "request.jobId");
        ValidationUtils.assertNotNull(request.getMessage(), "common.error.empty.value", "request.message");

        Job job = getJobInternal(request.getJobId());
        try {
            jobService.postMessage(job, DtoHelperService.convertTo(CommonConstants.JOB_MESSAGE.class, request.getMessage()));

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<SavepointDto> getSavepoints(String vid, @N Integer limit) throws JobManagementException {
        return getSavepointsOperation.run(vid, limit);
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GetSavepointListResponse getSavepointList(GetSavepointListRequest request) throws JobManagementException {
        return getSavepointListOperation.run(request);
    }

    /**
     * Fetches real-time recovery points from a transporter. The host's pre-shared key arrives
     * hex-encoded and its fingerprint encoded, and both are decoded before the call.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(TransporterHostDto transporterHostDto, String replicaVid, Long startTime, Long endTime, int startCount, int itemCount) throws JobManagementException {
        try {
            return jobService.getRealtimeRecoveryPoints(
                    transporterHostDto.getHost(),
                    DeployUtils.decodeHex(transporterHostDto.getPreSharedKey()),
                    HashUtils.decodeFingerprint(transporterHostDto.getFingerprint()),
                    replicaVid, startTime, endTime, startCount, itemCount, 0
            );
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Finds the transporter running the journal service for the replica and converts it to a DTO.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public TransporterHostDto detectJournalServiceHost(String replicaVid) throws JobManagementException {
        try {
            TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(replicaVid);
            return transporterDtoHelperService.toDto(journalServiceTransporter);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Resolves a job uuid to its id, matching the uuid without regard to case.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public long getJobIdByJobUuid(String uuid) throws JobManagementException {
        ValidationUtils.assertNotEmpty(uuid, "common.error.empty.value", "uuid");

        try {
            Job job = gr.getSingleByAttribute(Job.class, Restriction.ignoreCaseEq(), "uuid", uuid);
            // No match becomes an ItemNoLongerExistsException, which the catch below wraps like
            // any other failure.
            if (job == null) {
                throw new ItemNoLongerExistsException(Lang.get("common.error.item.not.found"));
            }
            return job.getId();
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Counts the savepoints of any inventory item that holds savepoints.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public int getSavepointCount(String vid) throws JobManagementException {
        ValidationUtils.assertValidVid(vid, "common.error.valid.vid", "vid");

        try {
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);

            Object item = InventoryUtils.getExisting(gr, vid);

            // Items that do not hold savepoints are rejected with the type half of the vid in the
            // message.
            if (!(item instanceof HasSavepoints)) {
                throw new FeatureNotSupportedException("unsupported savepoint parent type: " + vidInfo.getOne());
            }

            int size = ((HasSavepoints) item).getSavepoints().size();

            return size;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Returns metadata DTOs keyed by savepoint vid.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Map<String, SavepointMetadataDto> getSavepointMetadata(List<String> vidList) throws JobManagementException {
        ValidationUtils.assertValidVidList(vidList, "common.error.valid.id", "vidList");

        try {
            // Only the id half of each vid is used; the type half is not checked against
            // Savepoint.
            List<Long> idList = vidList.stream()
                    .map(it -> InventoryTypeService.fromVid(it).getTwo())
                    .collect(Collectors.toList());

            List<Savepoint> savepoints = savepointService.getByIdList(idList);

            Map<String, SavepointMetadataDto> dtoMap = new HashMap<>(savepoints.size());
            for (Savepoint savepoint : savepoints) {

                SavepointMetadata metadata = savepointService.getSavepointMetadata(savepoint);
                // Savepoints without metadata are left out of the map rather than mapped to null.
                if (metadata != null) {
                    SavepointMetadataDto dto = jobDtoConversionService.create(metadata);
                    // Keys are rebuilt from the loaded savepoint, not copied from the input list.
                    dtoMap.put(InventoryTypeService.toVid(savepoint), dto);
                }
            }

            return dtoMap;

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Returns the default credential the job service resolves for a job object's source vid.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_BACKUP_JOB_OPTIONS",
            "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS",
            "PERMISSION_EDIT_REPLICATION_JOB_OPTIONS",
            "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS",
            "PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS",
            "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS",
            "PERMISSION_EDIT_SITE_RECOVERY_JOB_OPTIONS",
            "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_OPTIONS",
            "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS",
            "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_OPTIONS",
            "PERMISSION_EDIT_REPLICATION_JOB_RE_IP",
            "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP",
            "PERMISSION_EDIT_SITE_RECOVERY_JOB_RE_IP",
            "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_RE_IP"
    })
    public String getDefaultCredentialForJobObject(String sourceVid) throws JobManagementException {
        ValidationUtils.assertNotNull(sourceVid, "common.error.empty.value", "jobObjectVid");
        try {
            return jobService.getDefaultCredentialForJobObject(sourceVid);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * This method and canDeleteRealtimeReplicas share one check and differ only in the permission
     * they require.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPLICATION_JOB"})
    public boolean canDeleteReplicas(String[] vidList) throws JobManagementException {
        return canDeleteReplica(vidList);
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REAL_TIME_REPLICATION_JOB"})
    public boolean canDeleteRealtimeReplicas(String[] vidList) throws JobManagementException {
        return canDeleteReplica(vidList);
    }

    /**
     * Returns true only when no job depends on any of the replicas and none of them is running.
     * The dependency check runs first; the VM checks run only when it passes.
     */
    private boolean canDeleteReplica(String[] vidList) throws JobManagementException {
        ValidationUtils.assertNotEmpty(vidList, "common.error.empty.value", "vidList");

        try {
            boolean canDelete = true;

            GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(vidList, Job.FILTER_TYPE.ALL));

            if (!dependentJobsResponse.getBlockingJobs().isEmpty()){
                canDelete = false;
            }

            if (canDelete) {
                // this replica can be used in some running job execution(s)
                for (String vid : vidList) {
                    // The vid is assumed to resolve to a virtual machine; the hypervisor
                    // integration is looked up by that VM's hypervisor type.
                    VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, vid);
                    HypervisorDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(vm.getHvType());

                    // The first running replica ends the check with false; the remaining vids are
                    // not examined.
                    if (integration.isRunning(vm)) {
                        canDelete = false;
                        break;
                    }

                }
            }

            return canDelete;

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * This method and deleteRealtimeReplicas share one path and differ only in the permission they
     * require.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPLICATION_JOB"})
    public void deleteReplicas(String[] vidList) throws JobManagementException {
        deleteReplica(vidList);
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REAL_TIME_REPLICATION_JOB"})
    public void deleteRealtimeReplicas(String[] vidList) throws JobManagementException {
        deleteReplica(vidList);
    }

    /**
     * Destroys the replica VMs after re-checking that they may be deleted. The refusal is thrown
     * inside the try, so the catch wraps it in a second JobManagementException.
     */
    private void deleteReplica(String[] vidList) throws JobManagementException {
        ValidationUtils.assertNotEmpty(vidList, "common.error.empty.value", "vidList");

        try {
            if (!canDeleteReplicas(vidList)) {
                throw new JobManagementException(Lang.get("services.job.replicas.are.in.used.or.running"));
            }

            for (String vid : vidList) {
                VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, vid);
                HypervisorDiscoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(vm.getHvType());
                DestroyVirtualMachineRequest request = new DestroyVirtualMachineRequest(vm);
                // Destruction is requested asynchronously, so this method returns before the VMs
                // are gone.
                request.setAsync(true);
                integration.destroyVirtualMachine(request);
            }

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Returns the ids of the jobs that target any of the given vids, optionally only jobs of one
     * type.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_REPLICATION_JOB_NETWORK",
            "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK",
            "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_NETWORK",
            "PERMISSION_EDIT_SITE_RECOVERY_JOB_NETWORK",
            "PERMISSION_EDIT_REPLICATION_JOB_RE_IP",
            "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP",
            "PERMISSION_EDIT_SITE_RECOVERY_JOB_RE_IP",
            "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_RE_IP"
    })
    public List<Long> collectJobsByTargetVidList(String [] targetVidList, @N ApiConstants.JOB_TYPE filterJobType) throws JobManagementException {
        ValidationUtils.assertNotEmpty(targetVidList, "common.error.empty.value", "targetVidList");
        try {
            // A null filterJobType is passed through the converter to the service.
            return jobService.collectJobsByTargetVidList(targetVidList, DtoHelperService.convertTo(Job.TYPE.class, filterJobType))
                    .stream()
                    .map(Job::getId)
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Returns, for each job object targeting one of the vids, a DTO with only the target vid and
     * the re-IP fields filled in.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canManage(authentication, #filterJobType)")
    public List<JobObjectDto> collectJobObjectsByTargetVidList(String [] targetVidList, @N ApiConstants.JOB_TYPE filterJobType) throws JobManagementException {
        ValidationUtils.assertNotEmpty(targetVidList, "common.error.empty.value", "targetVidList");
        try {
            List<JobObject> jobObjects = jobService.collectJobObjectsByTargetVidList(
                    targetVidList, DtoHelperService.convertTo(Job.TYPE.class, filterJobType)
            );
            List<JobObjectDto> result = new ArrayList<>(jobObjects.size());

            for (JobObject jobObject : jobObjects) {
                JobObjectDto jobObjectDto = new JobObjectDto();

                jobObjectDto
                        .setTargetVid(jobObject.getTargetVid())
                        .setReipEnabled(jobObject.getReipEnabled())
                        .setReipCredentialVid(jobObject.getReipCredentialVid());

                result.add(jobObjectDto);
            }

            return result;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Removes a site recovery action; the action must exist, and keepPhysicalItems is passed
     * through to the service.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_SITE_RECOVERY_JOB_ACTIONS")
    public void removeSiteRecoveryAction(Long id, boolean keepPhysicalItems) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        try {
            SiteRecoveryAction action = getAction(id);
            jobService.removeSiteRecoveryAction(action, keepPhysicalItems);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Moves an existing site recovery action to newPosition. The position is not validated here.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_SITE_RECOVERY_JOB_ACTIONS")
    public void changeSiteRecoveryActionPosition(Long id, Integer newPosition) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        try {
            SiteRecoveryAction action = getAction(id);
            jobService.changeSiteRecoveryActionPosition(action, newPosition);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Lists the object vids a policy rule group selects for the given hypervisor, job type and
     * action type. The policy DTO is converted into the service model first.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobSource(authentication, #jobType)")
    public String[] collectObjectByPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto, ApiConstants.HvType hvType, ApiConstants.JOB_TYPE jobType, SiteRecoveryActionDto.TYPE actionType) throws JobManagementException {

        ValidationUtils.assertNotNull(policyRuleGroupDto, "common.error.empty.value", "policyRuleGroupDto");

        try {
            PolicyRuleGroup policyRuleGroup = DtoHelperService.createPolicyRuleGroup(policyRuleGroupDto);

            // runOnIct is always false for requests made here.
            CollectObjectByPolicyRequest request = new CollectObjectByPolicyRequest()
                    .setPolicyRuleGroup(policyRuleGroup)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType))
                    .setJobType(DtoHelperService.convertTo(Job.TYPE.class, jobType))
                    .setActionType(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, actionType))
                    .setRunOnIct(false);

            return policyService.collectObjectByPolicy(request);

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Copies a job under a new name and returns the new job id. The stored job's DTO loses its id
     * and object target vids, its send-email attachments are reopened from storage, and it is
     * saved disabled with the CLONE origin.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canClone(authentication, #id)")
    public long cloneJob(Long id, String jobName) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotEmpty(jobName, "common.error.empty.value", "jobName");

        List<BufferedInputStream> inputStreamList = new ArrayList<>();

        try {
            // Clearing the id makes the save create a new job; it also makes
            // checkEncryptionSettingBeforeSave treat the copy as new.
            JobDto source = jobDtoConversionService.create(getJobInternal(id)).setId(null).setName(jobName);
            // Target vids are cleared so the copy does not reuse the source job's existing
            // targets.
            for (JobObjectDto jobObjectDto : source.getObjects()) {
                jobObjectDto.setTargetVid(null);
            }

            // The streams opened here are closed in the finally block, including when a later
            // attachment file cannot be opened.
            processCloneFilesForSiteRecovery(source.getActions(), inputStreamList);

            // Check encryption setting before saving
            checkEncryptionSettingBeforeSave(source);

            // setEnabled(false) keeps the copy from running on its schedules until someone enables
            // it.
            SaveJobRequest request = new SaveJobRequest().setDto(source)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, source.getHvType()))
                    .setEnabled(false)
                    .setOrigin(SaveJobRequest.SAVE_ORIGIN.CLONE);

            SaveJobResponseDto saveJobResponseDto = jobService.saveJob(request);

            return saveJobResponseDto.getJobId();

        } catch (JobServiceException | StorageFolderServiceException | IOException e) {
            throw new JobManagementException(e);
        } finally {
            if (!inputStreamList.isEmpty()) {
                for (BufferedInputStream inputStream : inputStreamList) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Tells whether the data consistency check still has jobs to process. Once the finished flag
     * is set this returns false without querying; when no job needs the check, the flag is set so
     * later calls skip the query.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@JobSecurityCheckService.canRunDataConsistencyCheck(authentication)")
    public boolean isDataConsistencyCheckRequired() throws JobManagementException {
        try {
            if (isDataConsistencyCheckFinished()) {
                return false;
            }

            List<Job> dataConsistencyCheckRequiredJobs = jobService.getDataConsistencyCheckRequiredJobs();
            boolean required = !dataConsistencyCheckRequiredJobs.isEmpty();
            if (!required) {
                finishDataConsistencyCheck();
            }

            return required;

        } catch (Throwable e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Checks both jobs exist, then asks the service whether the source can merge into the target
     * and returns its verdict and message.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public CanMergeJobResponse canMergeJob(CanMergeJobRequest request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.no.item");

        try {
            Job sourceJob = getJobInternal(request.getSourceJobId());
            Job targetJob = getJobInternal(request.getTargetJobId());

            CanMergeJobServiceResponse response = jobService.canMergeJob(new CanMergeJobServiceRequest(sourceJob, targetJob));

            return new CanMergeJobResponse(response.isCanMerge(), response.getMessage());

        } catch (Throwable e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Merges after re-running canMergeJob. A refusal comes back as a FAILED response with the
     * reason, not as an exception.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public MergeJobResponseDto mergeJob(MergeJobRequest request) throws JobManagementException {
        try {
            CanMergeJobResponse canMergeJobResponse = canMergeJob(new CanMergeJobRequest()
                    .setSourceJobId(request.getSourceJobId())
                    .setTargetJobId(request.getTargetJobId())
            );

            if (!canMergeJobResponse.isCanMerge()) {
                return new MergeJobResponseDto().setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED).setMessage(canMergeJobResponse.getMessage());
            }

            return jobService.mergeJob(new MergeJobServiceRequest(request.getSourceJobId(), request.getTargetJobId()));

        } catch (Throwable e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Defaults to false when the setting has never been written.
     */
    private boolean isDataConsistencyCheckFinished() {
        return settingsService.getBooleanValue("system.data.consistency.check.finished", false);
    }

    private void finishDataConsistencyCheck() throws SettingServiceException {
        settingsService.setValue("system.data.consistency.check.finished", Boolean.TRUE.toString());
    }

    /**
     * Runs the one-time data consistency check unless it is already marked finished. The flag is
     * set before the run so that another call made during it returns at once. If the run fails,
     * the flag is set back to false so the check can run again, and the failure is rethrown
     * wrapped.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRunDataConsistencyCheck(authentication)")
    public void runDataConsistencyCheck(boolean automatic) throws JobManagementException {
        try {
            if (isDataConsistencyCheckFinished()) {
                return;
            }

            finishDataConsistencyCheck();

            jobService.runDataConsistencyCheck(automatic);

        } catch (Throwable e) {
            try {
                // If writing the flag back fails, the stack trace is printed and the original
                // failure is still the one thrown.
                settingsService.setValue("system.data.consistency.check.finished", Boolean.FALSE.toString());
            } catch (SettingServiceException ex) {
                ex.printStackTrace();
            }
            throw new JobManagementException(e);
        }
    }

    /**
     * Enables the data consistency check for one existing job and returns the service's response.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEnableDataConsistencyCheck(authentication, #id)")
    public EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Long id) throws JobManagementException {
        Job job = getJobInternal(id);
        try {
            return jobService.enableDataConsistencyCheck(job);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Starts the cleanup of expired job history; any failure is wrapped.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_EXPERT_SETTINGS"})
    public void startExpiredJobHistoryCleanup() throws JobManagementException {
        try {
            jobService.startExpiredJobHistoryCleanup();
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Builds group statistics from two sources: the latest execution status counts for the group
     * and the number of open alarms. Alarms are undismissed events from the job or job execution
     * sources for the requested job ids.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_JOB")
    public JobStatisticResponse getJobGroupSummaryStatistic(JobStatisticRequest request) throws JobManagementException {
        try {
            List<Integer> jobSources = new ArrayList<>();
            // Event sources are stored by enum ordinal, so the filter compares against ordinals,
            // not names.
            jobSources.add(ApiConstants.EVENT_SOURCE.JOB.ordinal());
            jobSources.add(ApiConstants.EVENT_SOURCE.JOB_EXECUTION.ordinal());

            List<FilterCriterion>  cris = new ArrayList<>();
            cris.add(FilterCriterion.create(EventFilter.SOURCE.getField(), FilterCriterion.TYPE.IN, jobSources));
            cris.add(FilterCriterion.create(EventFilter.DISMISSED.getField(), FilterCriterion.TYPE.EQ, false));
            // The job id filter uses IN, so an empty id list matches no events.
            cris.add(FilterCriterion.create(EventFilter.JOBID.getField(), FilterCriterion.TYPE.IN, request.getJobIds()));

            int issueAlarmCount = gr.getInstanceCount(Event.class, Filter.create(cris));
            // Totals come from the group id while the alarm count comes from the job id list; the
            // two are not cross-checked.
            JobStatisticResponse response = toJobStatisticResponse(jobService.getLatestExecutionStatus(request.getGroupId()));

            return response.setIssueAlarmCount(issueAlarmCount);

        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Sets a job's priority, subject to the priority licensing property.
     */
    @PreAuthorize("@JobSecurityCheckService.canEditJobOptions(authentication)")
    @RemotingApiMethod
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_PRIORITY, value = true)
    public void saveJobPriority(SaveJobPriorityDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        Job job = getJobInternal(dto.getJobId());
        try {
            jobService.saveJobPriority(job, dto.getJobPriority());
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Checks whether the schedules of a job can be removed. A null scheduleId checks every
     * schedule of the job.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDelete(authentication, #jobId)")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public OperationCheckResponseDto canRemoveSchedule(Long jobId, Long scheduleId) throws JobManagementException {
        ValidationUtils.assertValidId(jobId, "common.error.valid.id", "jobId");

        Job job = getJobInternal(jobId);
        List<Long> scheduleIds = new ArrayList<>();

        if (scheduleId == null) {
            scheduleIds = job.getJobSchedules().stream()
                    .map(JobScheduleProperties::getId)
                    .collect(Collectors.toList());
        } else {
            scheduleIds.add(scheduleId);
        }

        try {
            // A job with no schedules gives a response with no blocking jobs without calling the
            // schedule service.
            if (CollectionUtils.isNullOrEmpty(scheduleIds)) {
                return dtoHelperService.create(Collections.emptyList(), job);
            }

            CanRemoveScheduleResponse canRemoveResponse = jobSchedulePropertiesService.canRemove(scheduleIds);

            return dtoHelperService.create(canRemoveResponse.getBlockingJobs(), job);

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Counts which savepoints the given password opens and returns the DTOs of those that matched,
     * together with success and failure counts.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public CheckCorrectSavepointPasswordResponseDto checkCorrectSavepointPassword(CheckCorrectSavepointPasswordRequestDto request)
            throws JobManagementException {
        ValidationUtils.assertNotEmpty(request.getSavepointIds(), "common.error.empty.value", "savepointIds");
        ValidationUtils.assertNotNull(request.getPasswordId(), "common.error.empty.value", "passwordId");

        try {
            Long passwordId = request.getPasswordId();
            int successCount = 0;
            int failedCount = 0;

            List<SavepointDto> successSavepoints = new ArrayList<>();
            for (Long spId : request.getSavepointIds()) {
                Savepoint savepoint = gr.get(Savepoint.class, spId);
                Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState =
                        backupObjectService.getSavepointEncryptionState(savepoint).getEncryptionState();

                // A savepoint counts as a success only when its password state is NOT_AVAILABLE
                // and the password matches; every other case counts as failed.
                if (RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE.equals(encryptionState.getTwo()) &&
                        savepointEncryptionOptionsService.isMatchedPasswordSavepoint(savepoint, passwordId)) {
                    successSavepoints.add(toSavepointDto(savepoint));
                    successCount++;
                } else {
                    failedCount++;
                }
            }

            return new CheckCorrectSavepointPasswordResponseDto(successCount, failedCount, successSavepoints);

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Reports the encryption preferences and, for a given savepoint, whether its password state is
     * AVAILABLE and whether its key account is known and reachable. With a null spId only the
     * flags are filled and the account fields stay false or null.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_CREDENTIALS"})
    public VerifyEncryptionSettingResponseDto verifyEncryptionSetting(Long spId) throws JobManagementException {
        VerifyEncryptionSettingResponseDto response = new VerifyEncryptionSettingResponseDto();

        try {
            // Check preference
            response.setEnabledKmsSetting(settingsService.getBooleanValue("user.manage.using.backup.encryption", false));

            // Check Savepoint Encryption Metadata
            boolean isValidAwsAccount = false;
            // Found means at least one discovery item exists for the account; valid means at least
            // one of them is accessible.
            boolean foundAwsAccount = false;
            String awsAccountUuid = null;

            if (spId != null) {
                Savepoint savepoint = gr.get(Savepoint.class, spId);
                BackupEncryptionInfo encryptionInfo = savepointEncryptionOptionsService.convertSavepointMetadata(savepoint, false);
                Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState =
                        backupObjectService.getSavepointEncryptionState(savepoint).getEncryptionState();

                response.setValidPassword(RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE.equals(encryptionState.getTwo()));

                // A savepoint without an account uuid returns early, so the account fields and the
                // ignore-warning flag are not set on that response.
                if (encryptionInfo.getAccountUuid() == null) {
                    return response;
                }

                // The account uuid is stored Base64-encoded; new String decodes the bytes with the
                // platform default charset.
                awsAccountUuid = new String(Base64.decodeBase64(encryptionInfo.getAccountUuid()));
                List<AwsDiscoveryItem> diList = awsDiscoveryItemService.getDiscoveryItemByAccountId(awsAccountUuid);

                response.setUsedKms(true);

                // One accessible discovery item is enough, so the loop stops at the first one
                // found.
                if (!diList.isEmpty()) {
                    foundAwsAccount = true;
                    for (AwsDiscoveryItem di : diList) {
                        if (di.isAccessible()) {
                            isValidAwsAccount = true;
                            break;
                        }
                    }
                }
            }

            response.setFoundAwsAccount(foundAwsAccount)
                    .setValidAwsAccount(isValidAwsAccount)
                    .setAwsAccountUuid(awsAccountUuid)
                    .setShouldIgnoreEncryptionWarning(settingsService.getBooleanValue("user.manage.backup.encryption.ignore.warning", false));

            return response;

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Checks the savepoints behind each source. It returns at once on a missing backup object, a
     * corrupted savepoint or an encrypted savepoint whose password is needed; otherwise it reports
     * whether any encrypted savepoint was seen.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public CheckAllSavepointEncryptionResponseDto checkAllValidSavepointEncryption(
            SourceRequestDto sourceDto
    ) throws JobManagementException {
        try {
            int encryptedSavepointCount = 0;
            for (SourceRequestDto.SourceDto sourceObjectDto : sourceDto.getSourceList()) {
                String sourceVid = sourceObjectDto.getSourceVid();
                String savepointVid = sourceObjectDto.getSavepointVid();

                Savepoint spToCheck = null;

                // Get last SP (if cannot get last SP -> should not do check this source)
                Pair<String, Long> sourceVidInfo = InventoryTypeService.fromVid(sourceVid);
                // An explicit savepoint vid takes precedence; otherwise a backup object or VM
                // source falls back to its last savepoint.
                Pair<String, Long> savepointVidInfo = InventoryTypeService.fromVid(savepointVid);

                if (savepointVidInfo != null) {
                    spToCheck = gr.get(Savepoint.class, savepointVidInfo.getTwo());
                } else if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(sourceVidInfo.getOne())) {
                    // A backup object that no longer exists ends the whole check at once instead
                    // of being skipped.
                    boolean boExists = InventoryUtils.exists(gr, sourceVid);

                    if (!boExists) {
                        return new CheckAllSavepointEncryptionResponseDto(false, true);
                    }

                    BackupObject bo = (BackupObject) InventoryUtils.getExisting(gr, sourceVid);
                    spToCheck = bo.getLastSavepoint();
                } else if (InventoryTypeService.isVm(sourceVid)) {
                    VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceVid);

                    spToCheck = vm.getLastSavepoint();
                }

                // Sources that yield no savepoint, including source types other than backup
                // objects and VMs, are skipped.
                if (spToCheck == null) {
                    continue;
                }

                // A corrupted savepoint can't be verified
                boolean isSpCorrupted = savepointService.isSpCorrupted(spToCheck);
                // A corrupted savepoint ends the check at once with a response that differs from
                // the password-needed one.
                if (isSpCorrupted) {
                    return new CheckAllSavepointEncryptionResponseDto(false, false);
                }

                // Only encrypted savepoints need a password check
                boolean isEncrypted = savepointEncryptionOptionsService.isEncrypted(spToCheck);

                // Unencrypted savepoints are skipped and not counted.
                if (!isEncrypted) {
                    continue;
                }

                encryptedSavepointCount++;

                Pair<Boolean, Boolean> savepointState = savepointEncryptionOptionsService.verifySavepointEncryptionMetadata(spToCheck);
                // The second flag says whether the savepoint needs its encryption password; the
                // first is not used here.
                boolean isNecessaryEncryptionPassword = savepointState.getTwo();

                if (isNecessaryEncryptionPassword) {
                    return new CheckAllSavepointEncryptionResponseDto(true, false);
                }
            }

            // Example: three sources with two encrypted savepoints that need no password gives
            // true with true; no encrypted savepoint gives false with true.
            return new CheckAllSavepointEncryptionResponseDto(encryptedSavepointCount > 0, true);

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Tells whether last-run retention information is missing for the job and whether its
     * retention setting has changed since the last run.
     */
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canViewJob(authentication, #id)")
    public JobLastRunRetentionSettingsInfo getJobLastRunRetentionSettingsInfo(Long id) throws JobManagementException {
        try {
            Job job = gr.get(Job.class, id);
            // The service answers whether the information exists, so the value is negated to fit
            // the response's missing flag.
            boolean notHaveLastRunRetentionSettingInformation = !jobService.hasLastRunSavepointRetentionSettingInfo(job);
            boolean hasChangedSavepointRetentionSettingSinceLastRun = job.getHasChangedSavepointRetentionSettingSinceLastRun();

            return new JobLastRunRetentionSettingsInfo(notHaveLastRunRetentionSettingInformation, hasChangedSavepointRetentionSettingSinceLastRun);

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Shared job lookup: a null id or an id with no job fails the not-null assertion, which is
     * wrapped in JobManagementException with the no-item message.
     */
    private Job getJobInternal(Long id) throws JobManagementException {
        try {
            Job job = id != null ? gr.get(Job.class, id) : null;
            ValidationUtils.assertNotNull(job, "common.no.item");

            return job;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Same pattern as getJobInternal, for groups.
     */
    private Group getGroup(Long id) throws JobManagementException {
        try {
            Group group = id != null ? gr.get(Group.class, id) : null;
            ValidationUtils.assertNotNull(group, "common.no.item");

            return group;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Same pattern as getJobInternal, for site recovery actions.
     */
    private SiteRecoveryAction getAction(Long id) throws JobManagementException {
        try {
            SiteRecoveryAction action = id != null ? gr.get(SiteRecoveryAction.class, id) : null;
            ValidationUtils.assertNotNull(action, "common.no.item");

            return action;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Binds the files uploaded with the current call to send-email actions. Each file's upload
     * field name carries the uuid of the action it belongs to. Every opened stream goes into
     * inputStreamList, which the caller must close.
     */
    private void processUploadedFilesForSiteRecovery(SiteRecoveryActionDto[] actions, List<BufferedInputStream> inputStreamList) throws IOException {
        // Process site recovery step
        List<UploadFileInfo> files = CallContext.getCallMetadata().getOriginalFiles();
        // Nothing happens without actions or without uploaded files, so a save with no uploads
        // leaves the actions' file lists untouched.
        if (actions != null && files != null && files.size() > 0) {
            Map<String, List<SiteRecoverySendEmailActionDetailsDto.FileUploadInfo>> actionUuidAttachmentsMap = new HashMap<>();

            // Collect all files grouped by FileUploadFieldName
            for (UploadFileInfo file : files) {
                String actionUuid = file.getFileUploadFieldName();
                // The stream is added to the close list even when no action has its uuid, so an
                // unmatched upload is still closed.
                BufferedInputStream inputStream = new BufferedInputStream(file.getStream());

                if (!actionUuidAttachmentsMap.containsKey(actionUuid)) {
                    actionUuidAttachmentsMap.put(actionUuid, new ArrayList<>());
                }

                actionUuidAttachmentsMap.get(actionUuid).add(
                        new SiteRecoverySendEmailActionDetailsDto.FileUploadInfo()
                                .setStream(inputStream)
                                .setOriginalName(file.getOriginalFilename())
                );

                inputStreamList.add(inputStream);
            }

            // Example: files with field names u1, u1 and u2 give u1 two attachments and u2 one; an
            // action whose uuid is u3 keeps its current files.
            if (actionUuidAttachmentsMap.size() > 0) {
                for (SiteRecoveryActionDto actionDto : actions) {
                    if (actionUuidAttachmentsMap.containsKey(actionDto.getUuid())) {
                        actionDto.getSiteRecoverySendEmailActionDetails().setFiles(actionUuidAttachmentsMap.get(actionDto.getUuid()));
                    }
                }
            }
        }
    }

    /**
     * Reopens the stored attachments of every send-email action so a cloned job can save them
     * again. The files are read from the site-recovery storage folder, and each opened stream goes
     * into inputStreamList for the caller to close.
     */
    private void processCloneFilesForSiteRecovery(SiteRecoveryActionDto[] actions, List<BufferedInputStream> inputStreamList) throws StorageFolderServiceException, IOException {
        if (actions != null && actions.length > 0) {
            for (SiteRecoveryActionDto actionDto : actions) {
                if (actionDto.getType() == SiteRecoveryActionDto.TYPE.SEND_EMAIL) {
                    List<SiteRecoverySendEmailActionDetailsAttachmentDto> attachments
                            = actionDto.getSiteRecoverySendEmailActionDetails().getAttachments();
                    File targetDir = storageFolderService.getFolder("site-recovery");
                    List<SiteRecoverySendEmailActionDetailsDto.FileUploadInfo> fileUploadInfoList = new ArrayList<>();

                    for (SiteRecoverySendEmailActionDetailsAttachmentDto attachmentDto : attachments) {
                        // Open the stored attachment so it can be uploaded again for the cloned job
                        File target = new File(targetDir, attachmentDto.getFileName());
                        // A missing attachment file throws FileNotFoundException here; streams
                        // opened before it are already in the list and are closed by the caller.
                        BufferedInputStream input = new BufferedInputStream(new FileInputStream(target));

                        fileUploadInfoList.add(
                                new SiteRecoverySendEmailActionDetailsDto.FileUploadInfo()
                                        .setStream(input)
                                        .setOriginalName(attachmentDto.getOriginalName())
                        );

                        inputStreamList.add(input);
                    }

                    // The attachment list is set back unchanged alongside the new streams.
                    actionDto
                            .getSiteRecoverySendEmailActionDetails()
                            .setAttachments(attachments).setFiles(fileUploadInfoList);
                }
            }
        }
    }

    /**
     * Adjusts encryption options in place before a save.
     */
    private void checkEncryptionSettingBeforeSave(JobDto jobDto) {
        JobOptionsDto jobOptionsDto = jobDto.getOptions();
        Boolean isUsedEncryptionService = settingsService.getBooleanValue("user.manage.using.backup.encryption", false);

        // With the encryption service preference off, any KMS key in the DTO is dropped.
        if (!isUsedEncryptionService) {
            jobOptionsDto.setKmsKey(null);
        }

        boolean isNew = jobDto.getId() == null;

        // A new job starts with its previous encryption mode and password id equal to the current
        // ones, so the first save does not look like a change.
        if (isNew) {
            jobOptionsDto.setPreviousBackupEncryptionMode(jobOptionsDto.getBackupEncryptionMode());
            jobOptionsDto.setPreviousEncryptionPasswordId(jobOptionsDto.getEncryptionPasswordId());
        }
    }

    /**
     * Converts a job to its DTO and adds the lock uuid, the license violation flag, the
     * running-edit flag and the merge slot. The generic result type is an unchecked cast, so the
     * caller picks the DTO subtype.
     */
    private <T extends JobDto> T toDto(Job job, String lockUuid, boolean isEditRunningJob) throws LicensingJobStatusServiceException, JobServiceException {
        JobDto dto = jobDtoConversionService.create(job);

        dto.setLockUuid(lockUuid)
                .setViolatesLicense(licensingService.isOffending(job))
                .setEditRunningJob(isEditRunningJob);

        // The current execution id is set only when the job has one; otherwise the DTO keeps
        // whatever the conversion produced.
        Long jobExecutionId = jobService.getCurrentJobExecutionId(job);
        if (jobExecutionId != null) {
            dto.setCurrentJobExecutionId(jobExecutionId);
        }

        dto.setMergeJobSlot(job.getMergeJobSlot());

        return (T) dto;
    }

    /**
     * Builds the merge listing DTO. The job counts as being edited only when it holds an exclusive
     * lock whose reasons include EDIT.
     */
    private MergeJobDto toMergeJobDto(Job job) throws JobServiceException, JobSummaryServiceException {
        LockedStatus lockedStatus = lockService.getLockedStatus(job);
        boolean isEditingJob = lockedStatus.isExclusive() && lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.EDIT);

        return new MergeJobDto()
                .setId(job.getId())
                .setName(job.getName())
                .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
                .setMergeJobSlot(job.getMergeJobSlot())
                .setTargetStorageType(DtoHelperService.convertTo(ApiConstants.JOB_TARGET_STORAGE_TYPE.class, job.getTargetStorageType()))
                .setFromBackup(jobService.isReplicationFromBackup(job))
                .setEditingJob(isEditingJob)
                .setStorages(jobSummaryService.createStoragesInfoForJob(job))
                .setUsingBackupEncryption(job.getJobOptions().isUseBackupEncryption())
                .setHasLatestSavepointEncrypted(jobService.hasLatestSavepointEncrypted(job));
    }

    /**
     * Copies the execution counts field by field; the alarm count is added separately by the
     * caller.
     */
    private JobStatisticResponse toJobStatisticResponse(JobExecutionInfo info) {
        return new JobStatisticResponse()
                .setTotalJob(info.getTotalAvailableJob())
                .setRunningCount(info.getRunningCount())
                .setFailCount(info.getFailCount())
                .setStopCount(info.getStopCount())
                .setSuccessCount(info.getSuccessCount())
                .setSkippedCount(info.getSkippedCount());
    }

    /**
     * Returns the lock reasons as API enums, or an empty set when the job holds neither an
     * exclusive nor a shared lock.
     */
    private Collection<ApiConstants.LOCK_REASON> getLockReasons(LockedStatus lockedStatus) {
        boolean locked = lockedStatus.isExclusive() || lockedStatus.isShared();

        Collection<LockingConstants.LOCK_REASON> lockReasons = locked ? lockedStatus.getLockReasons() : Collections.emptySet();

        return lockReasons.stream()
                .map(item -> DtoHelperService.convertTo(ApiConstants.LOCK_REASON.class, item))
                .collect(Collectors.toSet());
    }

    /**
     * Rejects schedules whose positions repeat, naming every repeated position in the message.
     * Null or empty input passes.
     */
    private void assertNotDuplicatedSchedulePosition(ScheduleDto[] schedules) throws JobManagementException {
        if (schedules != null && schedules.length > 0) {
            Set<Integer> positions = new HashSet<>();

            // HashSet.add returns false for a position seen before, so only repeats survive the
            // filter. Example: positions 1, 2, 1, 3, 2 yield the set {1, 2}.
            Set<Integer> duplicatedPositions = Arrays.stream(schedules)
                    .filter(s -> !positions.add(s.getPosition()))
                    .map(ScheduleDto::getPosition)
                    .collect(Collectors.toSet());

            if (!duplicatedPositions.isEmpty()) {
                throw new JobManagementException(Lang.get("services.job.duplicated.schedule.positions",
                        CollectionUtils.toString(duplicatedPositions)));
            }
        }
    }

    /**
     * Validate script execution timeouts
     */
    private void validateJobOptionScriptTimeout(long timeoutInSeconds, ApiConstants.SCRIPT_TIMEOUT_TYPE timeoutType, boolean isPreMode) {
        String parameter;

        // The parameter name only labels the validation message for the pre- or post-script field.
        if (isPreMode) {
            parameter = "options.preScriptTimeoutInSecs";
        } else {
            parameter = "options.postScriptTimeoutInSecs";
        }

        // Example: 90 minutes is 5400 seconds; with HOUR it passes the 3600 to 86400 range, while
        // with MINUTE it fails the 60 to 3600 range. Any other timeout type is not range-checked.
        if (ApiConstants.SCRIPT_TIMEOUT_TYPE.MINUTE == timeoutType) {

            ValidationUtils.assertInRange(timeoutInSeconds, 60L, 3600L, "common.error.not.in.valid.range", parameter);

        } else if (ApiConstants.SCRIPT_TIMEOUT_TYPE.HOUR == timeoutType) {

            ValidationUtils.assertInRange(timeoutInSeconds, 3600L, 86400L, "common.error.not.in.valid.range", parameter);

        }
    }

    /**
     * Maps a savepoint to its DTO. The enum fields are converted to their API counterparts and the
     * checked value is turned into text with String.valueOf.
     */
    private SavepointDto toSavepointDto(Savepoint sp) {
        return new SavepointDto()
                .setId(sp.getId())
                .setUuid(sp.getUuid())
                .setName(sp.getName())
                .setCheckedDate(String.valueOf(sp.getChecked()))
                .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                .setExpired(sp.getExpirationDate())
                .setUseJobRetention(sp.getUseJobRetention())
                .setDescription(sp.getDescription())
                .setConsumed(sp.getConsumed())
                .setOriginalId(sp.getOriginalId())
                .setScheduleName(sp.getScheduleName());
    }
}
