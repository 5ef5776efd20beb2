/*
 * Exposes event and alarm operations as a remote API, turning API enums and requests into calls on
 * the event, data-mining, job and group services and wrapping every failure in
 * EventManagementException. Dismiss methods pick a clearing strategy from the target type,
 * expanding a group into its sub-groups and their jobs before clearing by job ids. Read methods go
 * either straight through gr with a converted EventFilter or through the data-mining service.
 * getEvents then removes events whose job type the caller may not view and converts the rest to
 * DTOs. getEventsBySync and listEvents route to the other read methods instead of querying on
 * their own.
 */
package com.company.product.services.event.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.EventManagement;
import com.company.product.api.services.event.EventManagementException;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventCounterHolderDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventListDto;
import com.company.product.api.services.event.dto.EventUserInfoDto;
import com.company.product.api.services.event.dto.GetAlarmSnapshotRequest;
import com.company.product.api.services.event.dto.GetEventsCountResponse;
import com.company.product.api.services.event.dto.GetEventsRequest;
import com.company.product.api.services.event.dto.GetEventsResponse;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.instrumentation.RunOneAtATime;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(EventManagement.class)
public class EventFacade implements EventManagement {
    @Autowired
    private EventService          eventService;
    @Autowired
    private EventDataMiningService eventDataMiningService;
    @Autowired
    private JobService            jobService;
    @Autowired
    private GroupService          groupService;
    @Autowired
    private GenericResolver       gr;
    @Autowired
    private EventDtoHelperService eventDtoHelperService;

    /**
     * Picks one of three strategies from the type. Any severity and search phrase are ignored when
     * all job alarms are cleared. For example, GROUP with id 5 clears the alarms of the jobs in
     * group 5 and all its sub-groups at the given severity. Any failure, including a failed enum
     * conversion, is rethrown as EventManagementException.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void dismissEvents(ApiConstants.TYPE type, @N Long id, @N ApiConstants.EVENT_SEVERITY severity, @N String searchPhrase) throws EventManagementException {
        try {
            final PlatformEventConstants.SEVERITY targetSeverity = DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, severity);
            if (ApiConstants.TYPE.JOB.equals(type)) {
                // An invalid id means every job, so the whole job alarm set is cleared regardless
                // of severity.
                if (!ValidationUtils.isValidId(id)) {
                    eventService.clearAllJobAlarms(true);
                    return;
                }
                eventService.clearJobAlarms(targetSeverity, true, id);
                return;
            }
            if (ApiConstants.TYPE.GROUP.equals(type)) {
                // Here only null and -1 mean every group, unlike the JOB branch, which asks
                // ValidationUtils.isValidId.
                if (id == null || id == -1) {
                    eventService.clearAllJobAlarms(true);
                    return;
                }
                final Group parent = gr.get(Group.class, id);
                // The call with true returns the sub-groups. The parent is added afterwards so
                // that jobs placed directly in it are cleared too, which needs the returned list
                // to be mutable.
                final List<Group> allInvolvedGroups = groupService.getByGroup(parent, true);
                allInvolvedGroups.add(parent);
                final List<Job> jobs = jobService.getByGroup(allInvolvedGroups);
                // A group tree without jobs clears nothing, so no call with an empty id array is
                // made.
                if (!jobs.isEmpty()) {
                    final Long[] targetIds = CommonUtils.extractIds(jobs);
                    eventService.clearJobAlarms(targetSeverity, true, targetIds);
                }
                return;
            }
            // Every other type is mapped to a resource type. An invalid id is sent as null rather
            // than passed on as is.
            final ResourceConstants.TYPE targetType = DtoHelperService.convertTo(ResourceConstants.TYPE.class, type);
            eventService.clearAlarms(targetType, ValidationUtils.isValidId(id) ? id : null, targetSeverity, true);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * A null severities array becomes an empty list. The source is sent as its enum ordinal, so
     * reordering EVENT_SOURCE constants would change which stored source is matched.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void dismissEventsWithSource(ApiConstants.EVENT_SOURCE source, Long lParam, ApiConstants.EVENT_SEVERITY... severities) throws EventManagementException {
        try {
            List<PlatformEventConstants.SEVERITY> targetSeverities = new ArrayList<>();
            if (severities != null) {
                for (ApiConstants.EVENT_SEVERITY severity : severities) {
                    targetSeverities.add(DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, severity));
                }
            }
            eventService.dismissAlarmWithSource(source != null ? source.ordinal() : null, targetSeverities, lParam);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Converts the UI DataFilter into EventFilter criteria and hands the whole dismissal to the
     * data-mining service.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void dismissEventsWithCriteria(DataFilter dataFilter) throws EventManagementException {
        try {
            eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, dataFilter));
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Returns silently for an invalid id, a missing event or an event marked not dismissible, so
     * callers cannot tell a no-op from a dismissal.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void dismissEvent(Long id) throws EventManagementException {
        try {
            if (!ValidationUtils.isValidId(id)) {
                return;
            }
            final Event event = gr.get(Event.class, id);
            if (event != null && event.getDismissible()) {
                eventService.dismissAlarm(event);
            }
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * The stored custom info is a byte array decoded as UTF-8. An invalid id or unknown event
     * yields null instead of an error.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public String getCustomInfo(Long id) throws EventManagementException {
        try {
            if (!ValidationUtils.isValidId(id)) {
                return null;
            }
            final Event event = gr.get(Event.class, id);
            return event != null ? new String(event.getCustomInfo(), StandardCharsets.UTF_8) : null;
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Runs getCustomInfo inside a RunAsClosure started by runAsSystemNoException with the given
     * tid. The unchecked cast only holds because getCustomInfo returns a String.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public String getCustomTenantEventInfo(final Long id, String tid) throws EventManagementException {
        try {
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) (getCustomInfo(id));
                }
            }.runAsSystemNoException(tid);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Only the first target id is used. Types other than JOB, GROUP and MONITORING leave the
     * result null. A null type or an empty targetIds array fails inside the try and comes back as
     * EventManagementException.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public AlarmsJobSnapshotDto getCountAlarmSnapshot(GetEventsRequest request) throws EventManagementException {
        try {
            AlarmsJobSnapshotDto result = null;
            switch (request.getType()) {
                case JOB:
                    result = eventDataMiningService.getCountJobAlarms(request.getTargetIds()[0]);
                    break;
                case GROUP:
                    // The Long target id is unboxed for getJobsByGroupId, so -1 takes its all-jobs
                    // branch, and the service may receive null when there are no jobs.
                    final Collection<Job> jobs = getJobsByGroupId(request.getTargetIds()[0]);
                    result = eventDataMiningService.getCountJobAlarmSnapshot(jobs);
                    break;
                case MONITORING:
                    result = eventDataMiningService.getCountMonitoringAlarmSnapshot(request.getTargetVid());
                    break;
            }
            return result;
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Validation runs before the try, so its errors reach the caller unwrapped, while everything
     * after it is wrapped in EventManagementException.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public AlarmsJobSnapshotDto getAlarmSnapshot(GetAlarmSnapshotRequest request) throws EventManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        Long[] targetIds = null;
        Long firstTargetId = null;
        // TENANT and MONITORING requests need no target ids. For them targetIds and firstTargetId
        // stay null and are passed on as such.
        if (request.getType() != ApiConstants.TYPE.TENANT && !(ApiConstants.TYPE.MONITORING.equals(request.getType()))) {
            ValidationUtils.isNotEmpty(request.getTargetIds(), "common.error.empty.value", "request.targetIds");
            targetIds = request.getTargetIds();
            firstTargetId = targetIds[0];
        }

        try {
            AlarmsJobSnapshotDto result = null;
            final PlatformEventConstants.SEVERITY targetSeverity = DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, request.getSeverity());
            final ResourceConstants.TYPE targetType = DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType());
            switch (request.getType()) {
                // The execution is loaded to find its job, and the execution id then narrows the
                // job's alarms to that run. includeDismissedItems chooses getAllJobAlarms over
                // getJobAlarms.
                case JOB_EXECUTION:
                    final JobExecution jobExecution = gr.get(JobExecution.class, firstTargetId);
                    result = request.isIncludeDismissedItems()
                            ? eventDataMiningService.getAllJobAlarms(jobExecution.getJob().getId(), targetSeverity, request.getSearchPhrase(), request.getStart(),
                            request.getPageSize(), jobExecution.getId())
                            : eventDataMiningService.getJobAlarms(jobExecution.getJob().getId(), targetSeverity, request.getSearchPhrase(), request.getStart(),
                            request.getPageSize(), jobExecution.getId());
                    break;
                // Same choice as above, but null as the last argument asks for alarms of every
                // execution of the job.
                case JOB:
                    result = request.isIncludeDismissedItems()
                            ? eventDataMiningService.getAllJobAlarms(firstTargetId, targetSeverity, request.getSearchPhrase(), request.getStart(), request.getPageSize(),
                            null)
                            : eventDataMiningService.getJobAlarms(firstTargetId, targetSeverity, request.getSearchPhrase(), request.getStart(), request.getPageSize(),
                            null);
                    break;
                case GROUP:
                    // A null or empty collection from getJobsByGroupId goes to the snapshot call
                    // unchanged.
                    final Collection<Job> jobs = getJobsByGroupId(firstTargetId);
                    result = eventDataMiningService.getJobAlarmSnapshot(jobs, request.getSearchPhrase(), request.getStart(), request.getPageSize());
                    break;
                case TENANT:
                    // Summary mode asks for a snapshot over all target ids. Otherwise alarms are
                    // listed for the first id only, filtered by severity.
                    result = request.isSummaryMode()
                            ? eventDataMiningService.getAlarmSnapshot(targetType, request.getStart(), request.getPageSize(), targetIds)
                            : eventDataMiningService.getAlarms(targetType, firstTargetId, targetSeverity, request.getStart(), request.getPageSize());
                    break;
                case MONITORING:
                    result = eventDataMiningService.getMonitoringAlarms(request.getTargetVid(), request.getSearchPhrase(), request.getStart(), request.getPageSize());
                    break;
                // The execution is loaded only to pass its id, so an unknown id fails on the null
                // entity and is wrapped like any other error.
                case AUTO_UPDATE_EXECUTION:
                    final AutoUpdateExecution execution = gr.get(AutoUpdateExecution.class, firstTargetId);
                    result = eventDataMiningService.getAutoUpdateAlarms(targetSeverity, request.getSearchPhrase(), request.getStart(), request.getPageSize(), execution.getId());
                    break;
                // Types the switch does not handle, such as GROUP-like types not listed, end in
                // FeatureNotSupportedException, wrapped as usual.
                default:
                    throw new FeatureNotSupportedException();
            }
            return result;
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public GetEventsCountResponse getNumberEvents(GetEventsRequest request) throws EventManagementException {
        try {
            // A missing filter counts over an empty filter, i.e. with no criteria.
            final DataFilter criteria = request.getFilter() != null ? request.getFilter() : DataFilter.createEmpty();
            final Integer instanceCount = gr.getInstanceCount(Event.class, FilterUtils.convertCriteria(EventFilter.class, criteria));
            return new GetEventsCountResponse(instanceCount);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Guarded by RunOneAtATime for the GET_EVENT lock reason with throwException false. Events are
     * loaded one of two ways, then dropped per job-type view permission and converted with a
     * per-call cache of user DTOs.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    @RunOneAtATime(reason = LockingConstants.LOCK_REASON.GET_EVENT, throwException = false)
    public GetEventsResponse getEvents(GetEventsRequest request) throws EventManagementException {
        try {
            ListResult list = null;
            // Plain listing through gr. isLoadTotalCount decides whether the extra total count is
            // requested.
            if (!request.isSearchByFilter()) {
                DataFilter criteria = request.getFilter();
                if (criteria == null) {
                    criteria = DataFilter.createEmpty();
                }
                list = request.isLoadTotalCount() ? gr.getList(Event.class, FilterUtils.convertCriteria(EventFilter.class, criteria))
                        : gr.getListNoTotalCount(Event.class, FilterUtils.convertCriteria(EventFilter.class, criteria));
            } else {
                final Filter filter = FilterUtils.convertCriteria(EventFilter.class, request.getFilter());
                // A USER criterion holding the value "-1" in its values asks for events of deleted
                // users, matched by comparing each value's toString to "-1".
                final boolean hasDeletedUser = filter.getCriteria().stream().anyMatch(
                        t1 -> t1.getName() != null && t1.getName().equals(EventFilter.USER.getField()) && t1.getValues().stream().anyMatch(v -> v.toString().equals("-1")));
                List<Long> excludeUserIds = Collections.emptyList();
                List<Long> includeUserIds = Collections.emptyList();
                // Both id lists are built from every user, each in its own closure run through
                // runAsMaster, so all users are loaded twice. Without the -1 marker both lists
                // stay empty.
                if (hasDeletedUser) {
                    includeUserIds = new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            final List<User> all = gr.getAll(User.class);
                            // Users that are not DELETED form the include list. The next closure
                            // keeps only the DELETED ones for the exclude list.
                            return (T) all.stream().filter(t1 -> t1.getState() != User.STATE.DELETED).map(User::getId).collect(Collectors.toList());
                        }
                    }.runAsMaster();
                    excludeUserIds = new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            final List<User> all = gr.getAll(User.class);
                            return (T) all.stream().filter(t1 -> t1.getState() == User.STATE.DELETED).map(User::getId).collect(Collectors.toList());
                        }
                    }.runAsMaster();
                }
                list = eventDataMiningService.getEventsByCriteria(filter, includeUserIds, excludeUserIds);
            }
            GetEventsResponse response;
            final List<Event> events = list.getList();
            // An empty page is answered with total 0, whatever total the list reported.
            if (events.isEmpty()) {
                response = new GetEventsResponse(Collections.emptyList(), 0, DatetimeUtils.getCurrentDatetime());
            } else {
                final List<EventDto> result = new ArrayList<>(list.getList().size());
                final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                // Any authentication that is not a UserAuthenticationToken becomes null here, and
                // hasPermissionToView then lets every event through.
                final UserAuthenticationToken auth = (authentication instanceof UserAuthenticationToken) ? (UserAuthenticationToken) authentication : null;
                Map<Long, EventUserInfoDto> userDtoMap = new HashMap<>();
                for (Event event : events) {
                    if (hasPermissionToView(auth, event.getJobId())) {
                        EventUserInfoDto eventUserInfoDto = null;
                        final Long userId = event.getTriggeredByUserId();
                        // The schedule name is looked up once per visible event, before the user
                        // check.
                        final String scheduleName = eventService.getJobScheduleNameByEvent(event);
                        // The assignment inside the condition reuses a cached DTO. For example,
                        // three events triggered by user 7 call toDto(userId) once, and the next
                        // two get the map entry. Events with no user get a null user DTO.
                        if (userId != null && (eventUserInfoDto = userDtoMap.get(userId)) == null) {
                            userDtoMap.put(userId, eventUserInfoDto = eventDtoHelperService.toDto(userId));
                        }
                        result.add(eventDtoHelperService.toDto(event, eventUserInfoDto, scheduleName));
                    }
                }
                // The total is the list's own total count, not the number of DTOs left after the
                // permission filter.
                response = new GetEventsResponse(result, list.getTotalCount(), DatetimeUtils.getCurrentDatetime());
            }
            return response;
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Reuses getEvents, including its lock and permission filtering, and only repacks items, total
     * and server time. Errors already wrapped by getEvents are wrapped a second time.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    public EventListDto<EventDto> listEvents(GetEventsRequest request) throws EventManagementException {
        try {
            final GetEventsResponse response = getEvents(request);
            return new EventListDto(response.getItems(), response.getTotal(), response.getServerTime());
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Unlike most methods here, this catches Exception only, so Errors propagate unwrapped.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void removeAllEvents() throws EventManagementException {
        try {
            eventService.removeAll();
        } catch (Exception e) {
            throw new EventManagementException(e);
        }
    }

    /**
     * The CSV goes to a temp file named with a random UUID. The download name is set separately
     * through the call metadata.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, killFile = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public File exportEvents() throws EventManagementException {
        File file = null;
        try {
            file = File.createTempFile(UUID.randomUUID().toString(), ".csv");
            eventService.exportEventsTo(file);
            // The file name comes from a localized pattern filled with the current timestamp in
            // the fourth timestamp format. renderFilename with "-" then adjusts the name plus
            // ".csv".
            final String fileName = Lang.get("services.event.export.file", RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));
            CallContext.getCallMetadata().setResponseCustomFileName(RenderingUtils.renderFilename(fileName + "." + "csv", "-"));
            return file;
        } catch (Throwable t) {
            // FileUtils.deleteQuietly accepts null, so this also covers createTempFile failing
            // before file is set.
            FileUtils.deleteQuietly(file);
            throw new EventManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public EventCounterHolderDto getCountByAlarmSeverity() throws EventManagementException {
        // Copies the error, warning and info counters from the response stats into the DTO. Only
        // Exception is caught, as in removeAllEvents.
        try {
            final CountByAlarmSeverityResponse response = eventDataMiningService.getCountByAlarmSeverity();
            return new EventCounterHolderDto().setError(response.getStats().getError()).setWarning(response.getStats().getWarning()).setInfo(response.getStats().getInfo());
        } catch (Exception e) {
            throw new EventManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_EVENTS")
    public void createSampleEvents() throws EventManagementException {
        try {
            eventService.createSampleEvents();
        } catch (Exception e) {
            throw new EventManagementException(e);
        }
    }

    /**
     * A single entry point whose flags are checked in a fixed order. A request with both count
     * flags set gets the alarm snapshot, and one with neither gets the event list. The return type
     * is Object because the three results share no type.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_EVENTS")
    @RunOneAtATime(reason = LockingConstants.LOCK_REASON.GET_EVENT, throwException = false)
    public Object getEventsBySync(GetEventsRequest request) throws EventManagementException {
        try {
            if (request.isCountAlarmSnapshot()) {
                return getCountAlarmSnapshot(request);
            }
            if (request.isCountNumberEvents()) {
                return getNumberEvents(request);
            }
            return getEvents(request);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Returns null when there is nothing to report: a group tree without jobs, or, for -1, no jobs
     * at all. For -1 with jobs present it returns an empty list, not the jobs themselves.
     */
    private Collection<Job> getJobsByGroupId(long groupId) throws Throwable {
        Collection<Job> jobs = null;
        if (groupId != -1) {
            final Group parent = gr.get(Group.class, groupId);
            final List<Group> allInvolvedGroups = groupService.getByGroup(parent, true);
            // The returned sub-group list is extended with the parent, so jobs directly in the
            // parent are included. This relies on the list being mutable.
            allInvolvedGroups.add(parent);
            jobs = jobService.getByGroup(allInvolvedGroups);
            if (jobs.isEmpty()) {
                return null;
            }
        } else {
            if (gr.getInstanceCount(Job.class) == 0) {
                return null;
            }
            jobs = Collections.emptyList();
        }
        return jobs;
    }

    /**
     * Events with no job, callers with no user token, and jobs whose type cannot be found are all
     * visible. Only a known job type is checked against JobSecurityCheckService.hasView.
     */
    private boolean hasPermissionToView(final UserAuthenticationToken auth, final Long jobId) {
        if (jobId == null || auth == null) {
            return true;
        }
        final Job.TYPE jobType = jobService.getJobType(jobId);
        return jobType == null || JobSecurityCheckService.hasView(auth, jobType);
    }
}
