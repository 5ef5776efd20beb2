/*
 * Serves the remotely callable read side of job and group summaries: each public method validates
 * its arguments, loads entities through the generic resolver, runs per-item visibility checks and
 * hands the real work to JobSummaryService or JobService. A method-level pre-authorization check
 * runs before any body. Per-job checks inside the list methods then filter individual results.
 * Almost every failure, including access denials raised inside a body, is caught as Throwable and
 * rethrown wrapped in one checked API exception, so callers see a single exception type. The
 * exceptions are argument checks placed before a try block, which propagate unwrapped, and
 * getListJobs, which wraps into UserManagementException instead.
 */
package com.company.product.services.job.summary.facade;

import com.company.product.api.services.job.management.dto.JobRunScheduleSettingDto;
import com.company.product.api.services.job.summary.JobSummaryManagement;
import com.company.product.api.services.job.summary.JobSummaryManagementException;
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
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetJobListRequest;
import com.company.product.services.job.management.core.call.GetJobListResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.ui.api.filter.ListResponse;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import static com.company.product.utils.DatetimeUtils.getCurrentDatetime;
import static com.company.product.utils.ValidationUtils.assertInRange;
import static com.company.product.utils.ValidationUtils.assertNotEmpty;
import static com.company.product.utils.ValidationUtils.assertNotNull;
import static com.company.product.utils.ValidationUtils.assertNullOrValidId;
import static com.company.product.utils.ValidationUtils.assertValidId;
import static org.joda.time.Minutes.minutesBetween;

/**
 * Exposed as the JobSummaryManagement remoting endpoint. It holds no per-call state, so all
 * methods depend only on their arguments and the current security context.
 */
@Service
@RemotingApiAction(JobSummaryManagement.class)
public class JobSummaryFacade implements JobSummaryManagement {

    @Autowired
    private JobSummaryService jobSummaryService;
    @Autowired
    private JobService jobService;
    /**
     * Used for every lookup of a Job or Group by class and id; the methods below treat a null
     * result as an item that no longer exists.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private JobSecurityCheckService jobSecurityCheckService;

    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListResponse<JobInfoDto> getJobInfo(
            Long[] idList,
            Integer clientTimeOffsetToUtc,
            @N Long jobExecutionId) throws JobSummaryManagementException {
        // Both checks sit outside any try block, so their failures reach the caller as thrown
        // rather than wrapped in JobSummaryManagementException.
        assertNotEmpty(idList, "common.error.empty.value", "idList");
        assertNullOrValidId(jobExecutionId, "common.error.valid.id", "jobExecutionId");
        // Passing null for both dates turns history mode off in getJobInfoInternal, so exactly one
        // entry is produced per visible job.
        return getJobInfoInternal(idList, clientTimeOffsetToUtc, null, null, jobExecutionId);
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListResponse<JobShortInfoDto> getJobShortInfo(Long[] idList) throws JobSummaryManagementException {
        // The emptiness check runs inside the try here, unlike in getJobInfo, so its failure
        // arrives wrapped.
        try {
            assertNotEmpty(idList, "common.error.empty.value", "idList");
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            List<JobShortInfoDto> dtoList = new ArrayList<>(idList.length);
            // The result is not aligned with idList. Missing jobs yield a placeholder marked
            // removed, while jobs the caller may not view are skipped silently. For ids [1, 2, 3]
            // with 2 deleted and 3 hidden, the list is [info for 1, {id 2, removed}].
            for (Long id : idList) {
                Job job = gr.get(Job.class, id);
                if (job == null) {
                    dtoList.add(new JobShortInfoDto().setId(id).setRemoved(true));
                } else if (jobSecurityCheckService.canViewJob(authentication, job.getId())) {
                    JobShortInfoDto jobInfo = jobSummaryService.getJobShortInfo(job);
                    dtoList.add(jobInfo);
                }
            }
            return new ListResponse<>(dtoList);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public JobLogicalStepInfoDto getJobLogicalStepInfo(Long jobId, @N Long jobExecutionId) throws JobSummaryManagementException {
        try {
            assertValidId(jobId, "common.error.empty.value", "id");
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            Job job = gr.get(Job.class, jobId);
            // A deleted job returns a removed placeholder instead of an error. A job the caller
            // may not view throws AccessDeniedException, which the catch below wraps like any
            // other failure.
            if (job == null) {
                return new JobLogicalStepInfoDto().setId(jobId).setRemoved(true);
            } else if (!jobSecurityCheckService.canViewJob(authentication, job.getId())) {
                throw new AccessDeniedException(Lang.get("common.no.item.access"));
            }
            return jobSummaryService.getJobLogicalStepInfo(job, jobExecutionId);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListResponse<JobInfoDto> getJobInfoHistoric(
            Long[] idList,
            DateTime startDate,
            DateTime finishDate,
            Integer clientTimeOffsetToUtc) throws JobSummaryManagementException {

        assertNotEmpty(idList, "common.error.empty.value", "idList");
        assertNotNull(startDate, "common.error.empty.value", "startDate");
        assertNotNull(finishDate, "common.error.empty.value", "finishDate");
        // The window must span 1 to 1440 whole minutes. For 10:00 to 12:30 the value is 150 and
        // passes. Equal dates give 0, and a finish before the start gives a negative count; both
        // are rejected. A gap of 59 seconds also counts as 0 minutes.
        assertInRange(minutesBetween(startDate, finishDate).getMinutes(), 1, 60 * 24,
                "common.error.count", "finishDate-startDate", 1, 60 * 24);

        return getJobInfoInternal(idList, clientTimeOffsetToUtc, startDate, finishDate, null);
    }

    private ListResponse<JobInfoDto> getJobInfoInternal(
            Long[] idList,
            Integer clientTimeOffsetToUtc,
            @N DateTime startDate,
            @N DateTime finishDate,
            @N Long jobExecutionId) throws JobSummaryManagementException {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            List<JobInfoDto> dtoList = new ArrayList<>(idList.length);
            // History mode needs both bounds; the public callers pass either both dates or
            // neither.
            boolean historyMode = startDate != null && finishDate != null;
            for (Long id : idList) {
                Job job = gr.get(Job.class, id);
                if (job == null) {
                    dtoList.add(new JobInfoDto().setId(id).setRemoved(true));
                } else if (jobSecurityCheckService.canViewJob(authentication, job.getId())) {
                    // The offset is in milliseconds, so 3600000 gives a fixed +01:00 zone. A null
                    // offset fails on unboxing and the catch below wraps that failure.
                    DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
                    List<JobInfoDto> jobInfoList = jobSummaryService.getJobInfo(job, clientZone,
                            startDate, finishDate, jobExecutionId);
                    if (historyMode) {
                        // In history mode every entry returned for the window is kept, so one job
                        // can contribute several rows.
                        dtoList.addAll(jobInfoList);
                    } else {
                        // Outside history mode only the first entry is used; an empty list from
                        // the service would throw here and be wrapped.
                        dtoList.add(jobInfoList.get(0));
                    }
                }
            }
            return new ListResponse<>(dtoList);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListResponse<GroupInfoDto> getGroupInfo(
            Long[] idList,
            Integer clientTimeOffsetToUtc,
            boolean collectAllChildJobs) throws JobSummaryManagementException {
        // Unlike the job methods, each group id produces exactly one entry, so the output stays
        // aligned with idList. There is no per-group visibility filter in this method.
        assertNotEmpty(idList, "common.error.empty.value", "idList");
        try {
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            List<GroupInfoDto> dtoList = new ArrayList<>(idList.length);
            for (Long id : idList) {
                GroupInfoDto dto;
                Group group = id == null ? null : gr.get(Group.class, id);
                // A null id is passed on with a null group. An id with no stored group gets a
                // removed placeholder, built by the boolean constructor, instead of a service
                // call.
                if (id == null || group != null) {
                    dto = jobSummaryService.getGroupInfo(group, clientZone, collectAllChildJobs, null, null);
                } else {
                    dto = new GroupInfoDto(true);
                }
                dtoList.add(dto);
            }
            return new ListResponse<>(dtoList);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewJob(authentication, #id)")
    public DataCopyReportDto getJobDataCopyReports(
            Long id,
            Integer clientTimeOffsetToUtc) throws JobSummaryManagementException {
        try {
            // The job is passed to the service even when the lookup finds nothing; this method
            // does no removed-job handling of its own.
            Job job = gr.get(Job.class, id);
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            DataCopyReportDto dataCopyReportDto = jobSummaryService.getJobDataCopyReports(job, clientZone, true);
            // The current server time is stamped on the report after the service builds it.
            dataCopyReportDto.setServerTime(getCurrentDatetime());
            return dataCopyReportDto;
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public DataCopyReportDto getGroupDataCopyReports(
            @N Long id,
            Integer clientTimeOffsetToUtc) throws JobSummaryManagementException {
        try {
            // A null id and an id with no stored group both reach the service as a null group, so
            // the service cannot tell them apart.
            Group group = id == null ? null : gr.get(Group.class, id);
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            DataCopyReportDto dataCopyReportDto = jobSummaryService.getGroupDataCopyReports(group, clientZone, true);
            dataCopyReportDto.setServerTime(getCurrentDatetime());
            return dataCopyReportDto;
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public DataCopyReportDto getHistoryJobDataCopyReports(
            Long jobRunObservationId,
            Integer clientTimeOffsetToUtc) throws JobSummaryManagementException {
        try {
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            // Unlike the other data-copy report methods, no server time is stamped on this result.
            return jobSummaryService.getHistoryJobDataCopyReports(jobRunObservationId, clientZone);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public Object getSummaryInfo(@N String containerVid, String resourceVid) throws JobSummaryManagementException {
        try {
            // The third service argument is always null from this entry point.
            return jobSummaryService.getSummaryInfo(containerVid, resourceVid, null);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListJobSavepointsResponse listJobSavepoints() throws JobSummaryManagementException {
        try {
            return jobSummaryService.listJobSavepoints();
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListSavepointsResponse listSavepoints(ListSavepointsRequest request) throws JobSummaryManagementException {
        try {
            // A null request is replaced by a default-constructed one, so the service never
            // receives null.
            return jobSummaryService.listSavepoints(request == null ? new ListSavepointsRequest() : request);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public GetProcessedVmsResponse getProcessedVms(GetProcessedVmsRequest request) throws JobSummaryManagementException {
        // Checked before the try, so a null request fails unwrapped.
        assertNotNull(request, "common.error.empty.value", "request");
        try {
            return jobSummaryService.getProcessedVms(request);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public void updateLastViewed(Long id) throws JobSummaryManagementException {
        try {
            jobService.updateLastViewed(id);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewJob(authentication, #id)")
    public List<JobRunScheduleSettingDto> getJobSchedulesConfigured(Long id, List<String> sourceVids) throws JobSummaryManagementException {
        try {
            assertNotNull(id, "common.error.empty.value", "id");
            return jobService.getJobSchedulesConfigured(id, sourceVids);
        } catch (Throwable t) {
            throw new JobSummaryManagementException(t);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListResponse<JobBasicInfoDto> getListJobs(JobListRequest request) throws UserManagementException {
        try {
            GetJobListRequest jobListRequest = createGetJobListRequest(request);
            GetJobListResponse response = jobSummaryService.getListJobs(jobListRequest);
            // The total from the service response is carried alongside the page of data, so a
            // client can page through results.
            return new ListResponse<>(response.getData(), response.getTotal());
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    /**
     * Copies the filter and paging fields from the remoting request into the core request. A null
     * request or null filter throws here, and getListJobs wraps that failure.
     */
    private GetJobListRequest createGetJobListRequest(JobListRequest request) {
        GetJobListRequest getJobListRequest = new GetJobListRequest();
        getJobListRequest.setAll(request.getStringValue("all"));
        // The "group" value must be a decimal number when present. Text such as "abc" throws
        // NumberFormatException, while an absent value leaves the group id null.
        Long groupId = request.getStringValue("group") != null ?
                Long.parseLong(request.getStringValue("group")) : null;
        getJobListRequest.setGroupId(groupId);

        getJobListRequest
                .setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc()))
                .setSortColumnName(request.getFilter().getSort())
                .setStart(request.getFilter().getStart())
                .setCount(request.getFilter().getCount());
        return getJobListRequest;
    }
}
