/*
 * Declares the read calls for job summaries: current and historic job and group info, logical step
 * info, data copy reports, a bare summary object, savepoint listings, processed VMs, configured
 * schedules and the paged job list. It also declares updateLastViewed, which returns nothing. Ids
 * are passed as arrays for the info calls and as single values for the reports.
 */
package com.company.product.api.services.job.summary;

import com.company.product.api.services.job.management.dto.JobRunScheduleSettingDto;
import com.company.product.api.services.job.summary.call.JobListRequest;
import com.company.product.api.services.job.summary.dto.DataCopyReportDto;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsRequest;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobShortInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.ListSavepointsRequest;
import com.company.product.api.services.job.summary.dto.ListSavepointsResponse;
import com.company.product.api.services.job.summary.dto.logicalsteps.JobLogicalStepInfoDto;
import com.company.product.api.services.userrole.user.UserManagementException;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Remoting API of the JobSummaryManagement action; JobSummaryFacade implements it.
 */
public interface JobSummaryManagement {

    /**
     * clientTimeOffsetToUtc is a boxed Integer and jobExecutionId a boxed Long, so either can be
     * passed as null.
     */
    ListResponse<JobInfoDto> getJobInfo(Long[] idList, Integer clientTimeOffsetToUtc, Long jobExecutionId) throws JobSummaryManagementException;

    ListResponse<JobShortInfoDto> getJobShortInfo(Long[] idList) throws JobSummaryManagementException;

    JobLogicalStepInfoDto getJobLogicalStepInfo(Long jobId, Long jobExecutionId) throws JobSummaryManagementException;

    /**
     * The historic form takes a start and finish DateTime in place of an execution id.
     */
    ListResponse<JobInfoDto> getJobInfoHistoric(Long[] idList, DateTime startDate, DateTime finishDate, Integer clientTimeOffsetToUtc) throws JobSummaryManagementException;

    /**
     * collectAllChildJobs is the one primitive flag among these parameters, so it must always be
     * given.
     */
    ListResponse<GroupInfoDto> getGroupInfo(Long[] idList, Integer clientTimeOffsetToUtc, boolean collectAllChildJobs) throws JobSummaryManagementException;

    /**
     * Job and group reports take their own id, while the history form takes a jobRunObservationId
     * instead.
     */
    DataCopyReportDto getJobDataCopyReports(Long id, Integer clientTimeOffsetToUtc) throws JobSummaryManagementException;

    DataCopyReportDto getGroupDataCopyReports(Long id, Integer clientTimeOffsetToUtc) throws JobSummaryManagementException;

    DataCopyReportDto getHistoryJobDataCopyReports(Long jobRunObservationId, Integer clientTimeOffsetToUtc) throws JobSummaryManagementException;

    /**
     * Returns a bare Object, so callers must cast the result to the type the implementation
     * builds.
     */
    Object getSummaryInfo(String containerVid, String resourceVid) throws JobSummaryManagementException;

    /**
     * Takes no argument, while listSavepoints narrows its result through a request object.
     */
    ListJobSavepointsResponse listJobSavepoints() throws JobSummaryManagementException;

    ListSavepointsResponse listSavepoints(ListSavepointsRequest request) throws JobSummaryManagementException;

    GetProcessedVmsResponse getProcessedVms(GetProcessedVmsRequest request) throws JobSummaryManagementException;

    void updateLastViewed(Long id) throws JobSummaryManagementException;

    /**
     * sourceVids is a List here, while the info calls take ids as arrays.
     */
    List<JobRunScheduleSettingDto> getJobSchedulesConfigured(Long id, List<String> sourceVids) throws JobSummaryManagementException;

    /**
     * This is the one call that throws UserManagementException instead of
     * JobSummaryManagementException.
     */
    ListResponse<JobBasicInfoDto> getListJobs(JobListRequest request) throws UserManagementException;
}
