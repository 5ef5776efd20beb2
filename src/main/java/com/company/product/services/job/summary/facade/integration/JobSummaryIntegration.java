/*
 * Declares what each job summary integration must provide: collecting job info, per-resource
 * summaries, used transporters, job object and component info, source type and source counts.
 * Default methods return null for custom storages and custom backup counts, allow merging target
 * transporters, and report no job speed support for replication jobs.
 */
package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;

import java.util.List;
import java.util.Map;

public interface JobSummaryIntegration {
    void collect(Job job, JobInfoDto dto, SummaryContext summaryContext) throws JobSummaryServiceException;

    /**
     * containerVid and jeStepVid may be null; resourceVid is required.
     */
    Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException;

    /**
     * The default null means this integration adds no custom storages.
     */
    default List<StorageInfoDto> collectCustomStorages(List<Job> jobs) throws JobSummaryServiceException {
        return null;
    }

    default Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> countCustomBackups(List<Job> jobs) throws JobSummaryServiceException {
        return null;
    }

    /**
     * jobExecution may be null.
     */
    void collectUsedTransporters(Job job, SummaryContext summaryContext, @N JobExecution jobExecution) throws JobSummaryServiceException;

    ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem);

    GetMarkedComponentsInfoResponse collectComponentsInfo(String sourceVid, String targetVid, String parentVid, String componentVid, Job.TYPE jobType, BackupObject.SOURCE_TYPE sourceType);

    String getSourceType(SourceObject so);

    /**
     * get number of VMs & VM templates that are selected as the source
     *
     * @param job the job to process
     * @return number of VMs & VM templates that are selected as the source of the job
     */
    SourceObjectCountDto getSourceObjectCount(Job job) throws JobSummaryServiceException;

    boolean hasAllocatedSize(Job job);

    /**
     * By default any pair of jobs may merge their target transporters.
     */
    default boolean canMergeTargetTransporters(Job sourceJob, Job targetJob) throws JobSummaryServiceException {
        return true;
    }

    default boolean supportsJobSpeedForReplicationJob() {
        return false;
    }

}
