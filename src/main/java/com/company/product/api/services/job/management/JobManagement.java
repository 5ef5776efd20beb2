/*
 * Declares the job operations a client calls remotely: reading jobs and savepoints, editing under
 * an exclusive lock, saving, running and stopping, merging, replica cleanup and statistics. Every
 * method except checkReplicaPowerOn and checkReplicaInaccessible declares the checked
 * JobManagementException, so callers must catch or rethrow it. Requests and results travel as the
 * DTO types of this package, most of them Lombok holders with chained setters. getJobForEditing,
 * refreshExclusiveLock and dropExclusiveLock are tied together by the lock uuid string that each
 * of them takes.
 */
package com.company.product.api.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.IdListResponse;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticRequest;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticResponse;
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
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobLastRunRetentionSettingsInfo;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.MergeJobDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.PostMessageRequestDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.management.dto.RemoveJobResponseDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobPriorityDto;
import com.company.product.api.services.job.management.dto.SaveJobRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.api.services.job.management.dto.SaveJobRetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobSchedulesDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SourceRequestDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.api.services.job.management.dto.VerifyEncryptionSettingResponseDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;
import java.util.Map;

/**
 * Remoting API of the JobManagement action; JobFacade implements it.
 */
public interface JobManagement {

    /**
     * Looks the job up by name and wraps the answer in an IdListResponse instead of returning a
     * bare id.
     */
    IdListResponse getJobId(String name) throws JobManagementException;

    <T extends JobDto> T getJob(Long id) throws JobManagementException;

    /**
     * Takes a Long array of ids and returns the jobs typed as JobDto inside a ListResponse.
     * getJob, by contrast, lets the caller assign its result straight to a JobDto subclass through
     * its type parameter; if the wrong subclass is named, a ClassCastException is thrown at the
     * call site.
     */
    ListResponse<JobDto> getJobs(Long[] idList) throws JobManagementException;

    /**
     * Takes an array of job ids and gives a single boolean for the whole set, so the answer does
     * not say which job matched.
     */
    boolean hasAnyImmutableBackup(Long[] jobIdList) throws JobManagementException;

    /**
     * Neither this method nor checkReplicaInaccessible declares JobManagementException, so any
     * failure can reach the caller only as an unchecked exception.
     */
    boolean checkReplicaPowerOn(String replicaVid);

    boolean checkReplicaInaccessible(String replicaVid);

    /**
     * Unlike getJobs, this call is driven by a ListRequest filter and returns MergeJobDto rows,
     * which carry merge slot, storage and encryption flags instead of full job settings.
     */
    ListResponse<MergeJobDto> getListJobs(ListRequest request) throws JobManagementException;

    /**
     * Both arguments are boxed: one single job id named for exclusion, and an array of job ids.
     */
    ListResponse<ScheduleDto> getEffectiveSchedules(Long excludeJobId, Long[] idList) throws JobManagementException;

    <T extends JobDto> T getJobForEditing(Long id, String lockUuid) throws JobManagementException;

    /**
     * Takes the lock uuid and the job id and returns a String. isEditRunningJob matches the
     * editRunningJob flag that JobDto carries.
     */
    String refreshExclusiveLock(String uuid, Long id, boolean isEditRunningJob) throws JobManagementException;

    /**
     * Identifies the lock by uuid and job type only, with no job id, unlike refreshExclusiveLock,
     * which also takes the id.
     */
    void dropExclusiveLock(String uuid, ApiConstants.JOB_TYPE jobType) throws JobManagementException;

    /**
     * Takes a job type and an array of schedules and gives one boolean for the whole array.
     */
    boolean checkSchedulesConflictsWithSelfBackup(ApiConstants.JOB_TYPE jobType, ScheduleDto[] dtos) throws JobManagementException;

    /**
     * JobDto carries a lockUuid field, the same kind of value that getJobForEditing takes.
     */
    SaveJobResponseDto saveJob(SaveJobRequestDto requestDto) throws JobManagementException;

    /**
     * The response reports overall success and lists the failed jobs.
     * ChangeBulkJobsDestinationResponseDto.success and failed build its two shapes.
     */
    ChangeBulkJobsDestinationResponseDto changeBulkJobsDestination(ChangeBulkJobsDestinationRequestDto request) throws JobManagementException;

    void saveJobSchedules(SaveJobSchedulesDto dto) throws JobManagementException;

    void saveJobRetentionPolicy(SaveJobRetentionPolicyDto dto) throws JobManagementException;

    /**
     * Takes one job id and an array of item vids. The response says whether all items block and
     * holds the blocking ones as InventoryNode entries.
     */
    GetDependentJobsResponseDto getDependentJobs(Long jobId, String[] vidList) throws JobManagementException;

    /**
     * Returns an OperationCheckResponseDto instead of a boolean, as isUsedInJobsAsTarget and
     * canRemoveSchedule also do.
     */
    OperationCheckResponseDto canRemove(Long jobId) throws JobManagementException;

    OperationCheckResponseDto isUsedInJobsAsTarget(String itemVid, ApiConstants.JOB_TYPE jobType) throws JobManagementException;

    /**
     * keepPhysicalItems is passed on with the id. removeSiteRecoveryAction takes the same flag for
     * a single action.
     */
    RemoveJobResponseDto remove(Long id, boolean keepPhysicalItems) throws JobManagementException;

    void rename(Long id, String newName) throws JobManagementException;

    /**
     * A single call enables or disables every job in the array, depending on doEnable.
     */
    void enable(Long[] idList, boolean doEnable) throws JobManagementException;

    void moveToGroup(Long id, Long groupId) throws JobManagementException;

    /**
     * checkReplicationState takes the same RunRequestDto as run. The CheckReplicationStateResponse
     * it returns is exactly the type that resetReplicationState takes, so all three can work on
     * one request.
     */
    void run(RunRequestDto request) throws JobManagementException;

    CheckReplicationStateResponse checkReplicationState(RunRequestDto request) throws JobManagementException;

    /**
     * A variant that takes a JobDto and a source vid array instead of a RunRequestDto, and returns
     * the same response type.
     */
    CheckReplicationStateResponse checkReplicationStateJob(JobDto jobDto, String[] sourceVids) throws JobManagementException;

    void resetReplicationState(CheckReplicationStateResponse request, boolean isPowerOnSourceVm) throws JobManagementException;

    void stop(StopRequestDto request) throws JobManagementException;

    /**
     * The message enum of PostMessageRequestDto has DISCARD as its only value.
     */
    void postMessage(PostMessageRequestDto request) throws JobManagementException;

    /**
     * limit is a boxed Integer, so null is a legal argument by type. getSavepointList is the paged
     * alternative, driven by a DataFilter.
     */
    List<SavepointDto> getSavepoints(String vid, Integer limit) throws JobManagementException;

    GetSavepointListResponse getSavepointList(GetSavepointListRequest request) throws JobManagementException;

    /**
     * startTime and endTime are boxed Long while startCount and itemCount are int, so only the
     * time bounds can be null. The host argument has the type that detectJournalServiceHost
     * returns.
     */
    RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(TransporterHostDto transporterHostDto, String replicaVid, Long startTime, Long endTime, int startCount, int itemCount) throws JobManagementException;

    TransporterHostDto detectJournalServiceHost(String replicaVid) throws JobManagementException;

    /**
     * Returns a primitive long, so an implementation cannot answer null for an unknown uuid; it
     * must either throw or return a number.
     */
    long getJobIdByJobUuid(String uuid) throws JobManagementException;

    int getSavepointCount(String vid) throws JobManagementException;

    /**
     * Answers a whole list of vids in one call, with one SavepointMetadataDto per String key.
     */
    Map<String, SavepointMetadataDto> getSavepointMetadata(List<String> vidList) throws JobManagementException;

    String getDefaultCredentialForJobObject(String sourceVid) throws JobManagementException;

    /**
     * canDeleteReplicas and canDeleteRealtimeReplicas each give one boolean for a whole vid array,
     * the same array that deleteReplicas and deleteRealtimeReplicas take.
     */
    boolean canDeleteReplicas(String[] vidList) throws JobManagementException;

    boolean canDeleteRealtimeReplicas(String[] vidList) throws JobManagementException;

    void deleteReplicas(String[] vidList) throws JobManagementException;

    void deleteRealtimeReplicas(String[] vidList) throws JobManagementException;

    /**
     * Both collect calls take target vids and a job type filter. This one returns job ids; the
     * next returns JobObjectDto entries.
     */
    List<Long> collectJobsByTargetVidList(String [] targetVidList, ApiConstants.JOB_TYPE filterJobType) throws JobManagementException;

    List<JobObjectDto> collectJobObjectsByTargetVidList(String [] targetVidList, ApiConstants.JOB_TYPE filterJobType) throws JobManagementException;

    void removeSiteRecoveryAction(Long id, boolean keepPhysicalItems) throws JobManagementException;

    /**
     * newPosition is a boxed Integer, as the position fields of JobContainerDto and PolicyRuleDto
     * are.
     */
    void changeSiteRecoveryActionPosition(Long id, Integer newPosition) throws JobManagementException;

    /**
     * Returns the matching objects as a String array for one rule group, hypervisor type, job type
     * and action type.
     */
    String[] collectObjectByPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto, ApiConstants.HvType hvType, ApiConstants.JOB_TYPE jobType, SiteRecoveryActionDto.TYPE actionType) throws JobManagementException;

    /**
     * Takes a source id and a job name and returns a primitive long, which cannot be null.
     */
    long cloneJob(Long id, String jobName) throws JobManagementException;

    boolean isDataConsistencyCheckRequired() throws JobManagementException;

    /**
     * canMergeJob and mergeJob take requests with the same sourceJobId and targetJobId fields, so
     * one pair of ids can be passed to both.
     */
    CanMergeJobResponse canMergeJob(CanMergeJobRequest request) throws JobManagementException;

    MergeJobResponseDto mergeJob(MergeJobRequest request) throws JobManagementException;

    void runDataConsistencyCheck(boolean automatic) throws JobManagementException;

    /**
     * The response result is one of the two RESULT values, OK or CANNOT_LOCK.
     */
    EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Long id) throws JobManagementException;

    void startExpiredJobHistoryCleanup() throws JobManagementException;

    /**
     * Takes a group id and a list of job ids; the counts come back in a JobStatisticResponse.
     */
    JobStatisticResponse getJobGroupSummaryStatistic(JobStatisticRequest request) throws JobManagementException;

    void saveJobPriority(SaveJobPriorityDto dto) throws JobManagementException;

    OperationCheckResponseDto canRemoveSchedule(Long jobId, Long scheduleId) throws JobManagementException;

    /**
     * The response counts the savepoints that the stored password opens and those it fails on, and
     * lists the opened ones.
     */
    CheckCorrectSavepointPasswordResponseDto checkCorrectSavepointPassword(CheckCorrectSavepointPasswordRequestDto request) throws JobManagementException;

    VerifyEncryptionSettingResponseDto verifyEncryptionSetting(Long spId) throws JobManagementException;

    CheckAllSavepointEncryptionResponseDto checkAllValidSavepointEncryption(SourceRequestDto sourceDto ) throws JobManagementException;

    /**
     * Both flags in the returned holder are primitive booleans.
     */
    JobLastRunRetentionSettingsInfo getJobLastRunRetentionSettingsInfo(Long id) throws JobManagementException;
}
