/*
 * Serves alarm and event statistics for snapshots, reports and digests. It does this either by
 * building Filter criteria over Event directly or by delegating to an EventDataMiningIntegration
 * chosen for the current external database type. Each delegating call first runs
 * getEventDataMiningIntegration, which looks the integration up afresh, so a change in database
 * settings applies from the next call on. The listing methods build a paged filter plus separate
 * unpaged count filters, then turn each Event into an EventDto. Each DTO carries the job schedule
 * name and a user info DTO that createUserInfo caches for the length of one call. Most public
 * methods wrap any Throwable in EventServiceException.
 */
package com.company.product.services.event.mining;

import static com.company.product.services.event.rendering.util.EventRenderingUtils.convertToHyperLink;
import static com.company.product.services.event.rendering.util.EventRenderingUtils.renderEventText;

import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.api.services.event.dto.AlarmJobSummaryDto;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventUserInfoDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.PlatformEventConstants.TYPE;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.facade.EventDtoHelperService;
import com.company.product.services.event.mining.call.CountByAlarmSeverityByTypeResponse;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.event.mining.call.CountHolder;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.event.mining.call.GetJobAlarmsRequest;
import com.company.product.services.event.mining.call.GetTapeCartridgeAlarmsRequest;
import com.company.product.services.event.mining.integration.EventDataMiningIntegration;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods marked REQUIRES_NEW run in a separate read-only transaction and suspend any transaction
 * of the caller while they run. Some methods have no try/catch (the getLatestAlarmForRelated
 * overloads, collectLatestAlarmOfRelatedInSpecificDates, getEventsByCriteria,
 * dismissEventsWithCriteria). In those, anything the integration call throws passes through
 * without being wrapped.
 */
@Service
public class EventDataMiningService {

    @Autowired
    private GenericResolver gr;

    /**
     * Turns events into EventDto objects and triggering user ids into EventUserInfoDto objects for
     * the listing methods.
     */
    @Autowired
    private EventDtoHelperService eventDtoHelperService;

    /**
     * Supplies the EventDataMiningIntegration implementations, from which
     * getEventDataMiningIntegration picks one by database type.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Gives the current database settings, whose type selects the integration on every delegating
     * call.
     */
    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    /**
     * Used here only to look up the job schedule name shown with each listed alarm.
     */
    @Autowired
    private EventService eventService;

    /**
     * Returns alarm snapshot for entities specified on {@link HasTypeId}.
     *
     * @param targetType
     *            the entity type identifier
     * @param start
     *            the index (zero-based) of first record to return
     * @param pageSize
     *            the number of records to return
     * @param id
     *            list of entities identifier
     * @return the snapshot dto object
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getAlarmSnapshot(HasTypeId targetType, int start, int pageSize,
            Long... id) throws EventServiceException {
        try {
            AlarmsJobSnapshotDto summaryDto =
                    getEventDataMiningIntegration().getAlarmSnapshot(targetType.getTypeUuid(), start, pageSize,
                            id);

            // The integration fills the counts for each entity id. Names are filled in here only
            // for tenant targets, so for any other type each entry keeps whatever name the
            // integration gave it.
            for (AlarmJobSummaryDto dto : summaryDto.getSummary()) {
                Identifiable item =
                        null;
                // The check depends only on targetType, so it gives the same answer for every
                // entry. For a non-tenant type, item stays null and no lookup is made.
                if (ResourceConstants.TYPE.TENANT.getTypeUuid().equals(targetType.getTypeUuid())) {
                    // load the tenant
                    item = gr.get(Tenant.class, dto.getId());
                }
                // If no Tenant is found for the entry's id, item stays null and that entry keeps
                // its current name instead of failing.
                if (item != null) {
                    dto.setName(item.getName());
                }
            }
            return summaryDto;
        } catch (Throwable t) {
            // Any Throwable is wrapped, Errors included, and so is an EventServiceException
            // already thrown by the integration lookup. Callers therefore only ever see
            // EventServiceException. The same pattern repeats in the methods below.
            throw new EventServiceException(t);
        }
    }

    /**
     * Lists undismissed alarms attached to one entity, where lParam holds the entity id and rParam
     * its type uuid, and adds warning and error totals for that entity.
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getAlarms(HasTypeId targetType, Long targetId, SEVERITY severity, int start,
            int pageSize) throws EventServiceException {
        try {
            // The page filter sorts by id and takes pageSize rows from start. Severity is added to
            // the criteria only when it is non-null, so a null severity lists alarms of every
            // severity. Unlike the job listings, there is no hidden criterion here.
            ListResult list =
                    gr.getList(Event.class, Filter
                            .create()
                            .withSort("id", false)
                            .withRange(start, pageSize)
                            .withEqAndCriteria(severity != null ?
                                    CollectionUtils.lmap("dismissed", Boolean.FALSE, "type", TYPE.ALARM, "lParam",
                                            targetId,
                                            "severity", severity, "rParam", targetType.getTypeUuid()) :
                                            CollectionUtils.lmap("dismissed", Boolean.FALSE, "type", TYPE.ALARM,
                                                    "lParam", targetId, "rParam", targetType.getTypeUuid())));

            // get numbers of non-dismissed warnings and errors
            Integer warnings =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("dismissed", Boolean.FALSE, "type", TYPE.ALARM, "lParam",
                                    targetId,
                                    "severity", SEVERITY.WARNING, "rParam", targetType.getTypeUuid())));
            // The warning and error totals pin their own severity and never use the severity
            // argument. For example, with severity ERROR, 5 undismissed warnings and 2 errors, the
            // page holds at most the 2 errors, yet the totals still report 5 and 2.
            Integer errors =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("dismissed", Boolean.FALSE, "type", TYPE.ALARM, "lParam",
                                    targetId,
                                    "severity", SEVERITY.ERROR, "rParam", targetType.getTypeUuid())));

            // construct alarms
            List<EventDto> alarms = new ArrayList<EventDto>(list.getList().size());

            // Shared by the whole loop so that createUserInfo converts each distinct triggering
            // user only once for this call.
            Map<Long, EventUserInfoDto> userDtoMap = new HashMap<>();
            for (Object o : list.getList()) {
                Event event = (Event) o;
                // Each event costs one schedule name lookup, plus a user conversion only when its
                // user id is not already in the map.
                String scheduleName = eventService.getJobScheduleNameByEvent(event);
                EventUserInfoDto eventUserInfoDto = createUserInfo(event, userDtoMap);
                alarms.add(eventDtoHelperService.toDto(event, eventUserInfoDto, scheduleName));
            }
            // start and the list's total count let the caller page through results. The
            // dismissable count slot, which the job listings fill with a real count, is passed 0
            // here because this path does not count dismissible alarms.
            return AlarmsJobSnapshotDto.itemSnapshot(alarms, warnings, errors, start, list.getTotalCount(),
                    DatetimeUtils.getCurrentDatetime(), 0);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns snapshot of jobs alarms' counts
     *
     * @param jobs
     *            list of jobs
     * @return snapshot object
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getCountJobAlarmSnapshot(Collection<? extends Identifiable> jobs)
            throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountJobAlarmSnapshot(jobs);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns snapshot of jobs alarms
     *
     * @param jobs
     *            list of jobs
     * @param searchPhrase
     *            search phrase to match against title or description
     * @param start
     *            the index (zero-based) of first record to return
     * @param pageSize
     *            the number of records to return
     * @return snapshot object
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getJobAlarmSnapshot(Collection<? extends Identifiable> jobs,
            @N String searchPhrase, int start, int pageSize) throws EventServiceException {
        try {
            // searchPhrase may be null and is handed over unchanged, with the paging values, to
            // the integration's own listing.
            return getEventDataMiningIntegration().getJobAlarmSnapshot(jobs, searchPhrase, start, pageSize);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Counts-only variant for one job: every count requires hidden and dismissed to be false, so
     * hidden or already dismissed alarms never add to it.
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getCountJobAlarms(long jobId) throws EventServiceException {
        try {
            // get numbers of non-hidden and non-dismissed
            Integer warnings =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "jobId",
                                    jobId,
                                    "type", TYPE.ALARM, "severity", SEVERITY.WARNING)));
            Integer errors =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "jobId",
                                    jobId,
                                    "type", TYPE.ALARM, "severity", SEVERITY.ERROR)));
            // Has no severity criterion, so it counts visible, undismissed alarms of the job of
            // any severity, as long as they are flagged dismissible.
            Integer dismissables =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "jobId", jobId, "type", TYPE.ALARM, "dismissible", Boolean.TRUE)));
            // There is no alarm list, and -1, -1 and null are passed for start, total and
            // timestamp. Only warnings, errors and the dismissible count carry data.
            return AlarmsJobSnapshotDto.itemSnapshot(null, warnings, errors, -1, -1, null, dismissables);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getJobAlarms(long jobId, SEVERITY severity,
            @N String searchPhrase, int start, int pageSize, @N Long jobExecutionId) throws EventServiceException {
        // Passes includeDismissItems false, so the dismissed=false criterion stays on the page and
        // on the warning and error totals.
        return getJobAlarms(jobId, severity, searchPhrase, start, pageSize, jobExecutionId, false);
    }

    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getAllJobAlarms(long jobId, SEVERITY severity,
            @N String searchPhrase, int start, int pageSize, Long jobExecutionId) throws EventServiceException {
        // Passes includeDismissItems true, so dismissed alarms appear in the page and in the
        // warning and error totals. The dismissible count still covers only undismissed alarms.
        return getJobAlarms(jobId, severity, searchPhrase, start, pageSize, jobExecutionId, true);
    }

    /**
     * Returns count of events grouped by event type and by event severity
     *
     * @return the event count by type
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Object[]> getCountByType() throws EventServiceException {
        try {
            // A grouped count handed straight to the integration. The layout of each Object[] row
            // is set there.
            return getEventDataMiningIntegration().getCountByType();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns count of events grouped by event source
     *
     * @return the event count by source
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Object[]> getCountBySource() throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountBySource();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns count of events grouped by event source for specified sources
     *
     * @param sources
     *            the sources
     * @return the event count by source
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Object[]> getCountBySource(List<Integer> sources) throws EventServiceException {
        try {
            // The three getCountBySource overloads differ only in scope: no argument, a list of
            // source ids, or a single source id. Each calls its matching integration method.
            return getEventDataMiningIntegration().getCountBySource(sources);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns count of events grouped by event source
     *
     * @param source
     *            the source id
     * @return the event count by source
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Object[]> getCountBySource(int source) throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountBySource(source);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns alarm counts by severity for each entity of the specified entity type
     *
     * @param type
     *            the entity type identifier
     * @return the alarm counts by severity keyed by entity id
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public CountByAlarmSeverityByTypeResponse getCountByAlarmSeverity(HasTypeId type) throws EventServiceException {
        try {
            List<Object[]> result =
                    getEventDataMiningIntegration().getCountByAlarmSeverity(type.getTypeUuid());

            // Rows are [entity id, severity, count]. The capacity is only a starting size; the map
            // grows as ids are added.
            Map<Long, CountHolder> stats = new HashMap<Long, CountHolder>(result.size() / 2);
            for (Object[] tuple : result) {
                Long id = (Long) tuple[0];
                // One CountHolder per entity id, created on the first row seen for that id. Later
                // rows for the same id update that same holder.
                CountHolder holder = stats.get(id);

                if (holder == null) {
                    stats.put(id, holder = new CountHolder());
                }

                // A severity value that is not a SEVERITY, null included, still creates the id's
                // holder but sets no count on it. That entity then shows up with an untouched
                // holder.
                if (tuple[1] instanceof SEVERITY) {
                    // Counts are set, not added, so a second row for the same id and bucket
                    // replaces the first. Every severity other than ERROR and WARNING lands in
                    // info, where the last such row read wins. For example, rows (7, ERROR, 3) and
                    // (7, WARNING, 1) give holder 7 error 3 and warning 1.
                    switch ((SEVERITY) tuple[1]) {
                        case ERROR:
                            holder.setError((Long) tuple[2]);
                            break;
                        case WARNING:
                            holder.setWarning((Long) tuple[2]);
                            break;
                        default:
                            holder.setInfo((Long) tuple[2]);
                            break;
                    }
                }
            }

            return new CountByAlarmSeverityByTypeResponse(stats);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns distinct event names and appropriate count for each event.
     *
     * @param dayCount number of days (optional)
     * @param undismissedOnly flag if only undismissed events should be collected
     * @return list of distinct names and appropriate counts
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public List<Object[]> getDistinctEventNames(@N Integer dayCount, boolean undismissedOnly)
            throws EventServiceException {
        try {
            // dayCount may be null and goes to the integration unchanged, together with the
            // undismissed-only flag.
            return getEventDataMiningIntegration().getDistinctEventNames(dayCount, undismissedOnly);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns count of events grouped by event severity
     *
     * @return the event count by severity
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public CountByAlarmSeverityResponse getCountByAlarmSeverity() throws EventServiceException {
        try {
            // Rows are [severity, count] with no entity id. All of them fold into one holder.
            List<Object[]> result =
                    getEventDataMiningIntegration().getCountByAlarmSeverity();

            CountHolder holder = new CountHolder();
            for (Object[] tuple : result) {
                // Unlike the per-type variant, there is no instanceof guard. A null severity fails
                // in the switch and a non-SEVERITY value fails the cast, and both leave this
                // method as EventServiceException.
                switch ((SEVERITY) tuple[0]) {
                    case ERROR:
                        // As in the per-type variant, values are set rather than summed. Any
                        // severity other than ERROR or WARNING goes to info, and the last such row
                        // wins.
                        holder.setError((Long) tuple[1]);
                        break;
                    case WARNING:
                        holder.setWarning((Long) tuple[1]);
                        break;
                    default:
                        holder.setInfo((Long) tuple[1]);
                        break;
                }
            }

            return new CountByAlarmSeverityResponse(holder);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns digest e-mail information wrapped by {@link GetDigestEmailInfoResponse}.
     *
     * @param request request
     * @return response
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public GetDigestEmailInfoResponse getDigestEmailInfo(GetDigestEmailInfoRequest request)
            throws EventServiceException {
        try {
            // The request is passed whole and the response comes back as built by the integration.
            return getEventDataMiningIntegration().getDigestEmailInfo(request);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns alarms of specified job and added between specified dates
     *
     * @param request
     *            request
     * @return the list of corresponding events
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public List<Event> getJobAlarms(GetJobAlarmsRequest request) throws EventServiceException {
        try {
            // Unpacks the request into the job, the two time bounds and the skip-dismissed flag.
            // Only these four values reach the integration.
            return getEventDataMiningIntegration().getJobAlarms(
                    request.getJob(),
                    request.getStart(),
                    request.getFinish(),
                    request.isSkipDismissed());
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns alarms of specified tape catridge
     *
     * @param request request
     * @return alarms of tape catridge
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public List<Event> getTapeAlarms(GetTapeCartridgeAlarmsRequest request) throws EventServiceException {
        try {
            // Only the cartridge and the skip-dismissed flag are taken from the request.
            return getEventDataMiningIntegration().getTapeAlarms(request.getCartridge(), request.isSkipDismissed());
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns error alarms of the specified job within the given datetime interval
     *
     * @param job the job
     * @param start the lower bound of datetime interval
     * @param finish the upper bound of datetime interval
     * @return list of filtered events
     * @throws EventServiceException
     */
    @Transactional(readOnly = true)
    public List<Event> getJobErrorAlarms(Job job, DateTime start, DateTime finish) throws EventServiceException {
        try {
            // The same integration call is also used by collectLatestAlarmOfRelatedInSpecificDates
            // to pick per-entity descriptions.
            return getEventDataMiningIntegration().getJobErrorAlarms(job, start, finish);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns count of event alarm (status and severity) grouped by event source for specified sources
     *
     * @param sources
     *            the sources
     * @return the event count by source
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Object[]> getCountAlarmSeverityBySource(List<Integer> sources) throws EventServiceException {
        try {
            // Sources are given as a list of ids. The all-sources variant below takes no argument.
            return getEventDataMiningIntegration().getCountAlarmSeverityBySource(sources);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns count of event alarm (status and severity) grouped by event source for all.
     *
     * @return the event count by source
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Object[]> getCountAlarmSeverityByAllSource() throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountAlarmSeverityByAllSource();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns list of events for specified datetime interval
     *
     * @param latestDateTime
     *            upper bound
     * @param oldestDateTime
     *            lower bound
     * @param limit
     *            maximum number of events
     * @return list of events by specified interval
     * @throws EventServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<TenantEventDto> getTenantEventsByCriteria(DateTime latestDateTime, DateTime oldestDateTime,
            Integer limit) throws EventServiceException {
        try {
            // The time bounds and the limit go through unchanged. limit is a boxed Integer and is
            // passed on even when null.
            return getEventDataMiningIntegration().getTenantEventsByCriteria(latestDateTime, oldestDateTime, limit);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns the integration's map from event id to its dismissed flag.
     */
    @Transactional(readOnly = true)
    public Map<Long, Boolean> getEventIdToDismissedMap() throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getEventIdToDismissedMap();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Shared body of getJobAlarms and getAllJobAlarms. It builds four filters: the paged list,
     * warning total, error total and dismissible total. It then adds the search and
     * execution-window criteria to all four alike before running any query, so the page and the
     * totals always describe the same alarm set.
     */
    private AlarmsJobSnapshotDto getJobAlarms(long jobId, SEVERITY severity,
            @N String searchPhrase, int start, int pageSize, @N Long jobExecutionId, boolean includeDismissItems)
            throws EventServiceException {
        try {
            // These start as null and are assigned only after every criterion has been attached to
            // the filters.
            ListResult list = null;
            Integer warnings = null;
            Integer errors = null;
            Integer dismissables = null;

            // The page filter always requires hidden=false, the job id and type ALARM.
            // dismissed=false is added only when includeDismissItems is false, and severity only
            // when it is non-null. For example, includeDismissItems false with severity null lists
            // every visible, undismissed alarm of the job.
            Filter filter =
                    Filter.create()
                            .withSort("id", false)
                            .withRange(start, pageSize)
                            .withEqAndCriteria(includeDismissItems ? (severity != null ?
                                    CollectionUtils.lmap("hidden", Boolean.FALSE, "jobId",
                                            jobId,
                                            "type", TYPE.ALARM, "severity", severity) :
                                    CollectionUtils.lmap("hidden", Boolean.FALSE, "jobId",
                                            jobId,
                                            "type", TYPE.ALARM)) :
                                            (severity != null ?
                                                    CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                                            "jobId",
                                                            jobId,
                                                            "type", TYPE.ALARM, "severity", severity) :
                                                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                                                    "jobId",
                                                                    jobId,
                                                                    "type", TYPE.ALARM)));
            // The warning and error total filters follow the same dismissed rule as the page. They
            // pin their own severity and ignore the severity argument, so the totals span the
            // whole job even when the page shows one severity.
            Filter warningFilter =
                    Filter.create().withEqAndCriteria(
                            includeDismissItems ? CollectionUtils.lmap("hidden", Boolean.FALSE, "jobId",
                                    jobId,
                                    "type", TYPE.ALARM, "severity", SEVERITY.WARNING) : CollectionUtils.lmap("hidden",
                                            Boolean.FALSE,
                                            "dismissed", Boolean.FALSE,
                                            "jobId",
                                            jobId,
                                            "type", TYPE.ALARM, "severity", SEVERITY.WARNING));
            Filter errorFilter =
                    Filter.create().withEqAndCriteria(
                            includeDismissItems ? CollectionUtils.lmap("hidden", Boolean.FALSE, "jobId",
                                    jobId,
                                    "type", TYPE.ALARM, "severity", SEVERITY.ERROR) : CollectionUtils.lmap("hidden",
                                            Boolean.FALSE,
                                            "dismissed", Boolean.FALSE,
                                            "jobId",
                                            jobId,
                                            "type", TYPE.ALARM, "severity", SEVERITY.ERROR));
            // Whatever its name suggests, this filter counts alarms that are still undismissed and
            // flagged dismissible. It requires dismissed=false even when includeDismissItems is
            // true, and unlike the warning and error totals it does apply the severity argument.
            Filter dismissedFilter =
                    Filter.create().withEqAndCriteria(
                            severity != null ? CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "jobId",
                                    jobId, "type", TYPE.ALARM, "severity", severity,
                                    "dismissible", Boolean.TRUE) : CollectionUtils.lmap("hidden", Boolean.FALSE,
                                            "dismissed",
                                            Boolean.FALSE, "jobId", jobId, "type", TYPE.ALARM, "dismissible", Boolean.TRUE));

            // add search phrase to filter
            if (searchPhrase != null) {
                // The same ILike OR criterion on title and description is added to all four
                // filters, so the counts shrink along with the page. The phrase is passed as
                // given, with nothing added to it here.
                filter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description",
                        searchPhrase));
                warningFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description",
                        searchPhrase));
                errorFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description",
                        searchPhrase));
                dismissedFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description",
                        searchPhrase));
            }

            // add job execution bounds to filter if provided
            if (jobExecutionId != null) {
                // If no JobExecution exists for the id, no time bounds are added. The result then
                // covers the job's whole history instead of failing.
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                if (jobExecution != null) {
                    // Bounds on the added timestamp come from the execution's started and finished
                    // values as stored. Each filter gets the same window, keeping page and totals
                    // consistent.
                    filter.continueWithBetweenCriteria("added", jobExecution.getStarted(),
                            jobExecution.getFinished());

                    warningFilter.continueWithBetweenCriteria("added", jobExecution.getStarted(),
                            jobExecution.getFinished());

                    errorFilter.continueWithBetweenCriteria("added", jobExecution.getStarted(),
                            jobExecution.getFinished());

                    dismissedFilter.continueWithBetweenCriteria("added", jobExecution.getStarted(),
                            jobExecution.getFinished());
                }
            }

            // Only the page filter carries a range. The three counts run unpaged, so they give
            // totals across all pages.
            list = gr.getList(Event.class, filter);

            // get numbers of warnings, errors and dismissible alarms
            warnings = gr.getInstanceCount(Event.class, warningFilter);
            errors = gr.getInstanceCount(Event.class, errorFilter);
            dismissables = gr.getInstanceCount(Event.class, dismissedFilter);

            // construct alarms
            List<EventDto> alarms = new ArrayList<EventDto>(list.getList().size());
            // Same per-call user cache and DTO conversion as in getAlarms, one schedule name
            // lookup per event.
            Map<Long, EventUserInfoDto> userDtoMap = new HashMap<>();
            for (Object o : list.getList()) {
                Event event = (Event) o;
                String scheduleName = eventService.getJobScheduleNameByEvent(event);
                EventUserInfoDto eventUserInfoDto = createUserInfo(event, userDtoMap);
                alarms.add(eventDtoHelperService.toDto(event, eventUserInfoDto, scheduleName));
            }
            // Here the real dismissible count fills the slot that getAlarms passes as 0.
            return AlarmsJobSnapshotDto.itemSnapshot(alarms, warnings, errors, start, list.getTotalCount(),
                    DatetimeUtils.getCurrentDatetime(), dismissables);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Same layout as the job listing but with no job criterion. Every visible alarm is a
     * candidate, and dismissed=false is required on all four filters, so dismissed alarms are
     * never listed or counted.
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getAutoUpdateAlarms(SEVERITY severity, @N String searchPhrase, int start, int pageSize,
            Long executionId) throws EventServiceException {
        try {
            ListResult list = null;
            Integer warnings = null;
            Integer errors = null;
            Integer dismissables = null;

            Filter filter =
                    Filter.create()
                            .withSort("id", false)
                            .withRange(start, pageSize)
                            .withEqAndCriteria(severity != null ?
                                    CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "type",
                                            TYPE.ALARM, "severity", severity) :
                                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "type",
                                                    TYPE.ALARM));
            // The warning and error totals pin their own severity and ignore the argument. Only
            // the dismissible count below applies the severity argument when it is given.
            Filter warningFilter =
                    Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "type", TYPE.ALARM,
                                    "severity",
                                    SEVERITY.WARNING));
            Filter errorFilter =
                    Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "type", TYPE.ALARM,
                                    "severity",
                                    SEVERITY.ERROR));
            Filter dismissedFilter =
                    Filter.create().withEqAndCriteria(
                            severity != null ? CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                    "type", TYPE.ALARM,
                                    "severity", severity, "dismissible", Boolean.TRUE) :
                                    CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE,
                                            "type", TYPE.ALARM, "dismissible", Boolean.TRUE));

            // add search phrase to filter
            if (searchPhrase != null) {
                filter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description",
                        searchPhrase));
                warningFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description",
                        searchPhrase));
                errorFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description",
                        searchPhrase));
                dismissedFilter.continueWithILikeOrCriteria(CollectionUtils.lmap("title", searchPhrase, "description",
                        searchPhrase));
            }

            // add update transport bounds to filter if provided
            if (executionId != null) {
                // The window runs from the execution's update transporter start to its finish. An
                // id with no execution found leaves all four filters without a time bound.
                AutoUpdateExecution execution = gr.get(AutoUpdateExecution.class, executionId);
                if (execution != null) {
                    filter.continueWithBetweenCriteria("added", execution.getUpdateTransporterStarted(),
                            execution.getFinished());
                    warningFilter.continueWithBetweenCriteria("added", execution.getUpdateTransporterStarted(),
                            execution.getFinished());
                    errorFilter.continueWithBetweenCriteria("added", execution.getUpdateTransporterStarted(),
                            execution.getFinished());
                    dismissedFilter.continueWithBetweenCriteria("added", execution.getUpdateTransporterStarted(),
                            execution.getFinished());
                }
            }

            // The page uses the ranged filter, and the three totals below use unpaged filters that
            // share the same search and window criteria.
            list = gr.getList(Event.class, filter);

            // get numbers of non-dismissed warnings and errors
            warnings = gr.getInstanceCount(Event.class, warningFilter);
            errors = gr.getInstanceCount(Event.class, errorFilter);
            dismissables = gr.getInstanceCount(Event.class, dismissedFilter);

            // construct alarms
            List<EventDto> alarms = new ArrayList<EventDto>(list.getList().size());

            Map<Long, EventUserInfoDto> userDtoMap = new HashMap<>();
            for (Object o : list.getList()) {
                Event event = (Event) o;
                EventUserInfoDto eventUserInfoDto = createUserInfo(event, userDtoMap);
                String scheduleName = eventService.getJobScheduleNameByEvent(event);

                alarms.add(eventDtoHelperService.toDto(event, eventUserInfoDto, scheduleName));
            }

            // Built the same way as the job listing: a paging start, the list's total count, the
            // current time and the dismissible count.
            return AlarmsJobSnapshotDto.itemSnapshot(alarms, warnings, errors, start, list.getTotalCount(),
                    DatetimeUtils.getCurrentDatetime(), dismissables);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Retrieve the latest alarm for the related objects.
     *
     * @param job job
     * @param relatedEntity related entity
     */
    @Transactional(readOnly = true)
    public Event getLatestAlarmForRelated(@N Job job, Identifiable relatedEntity)
            throws EventServiceException {
        // A null job becomes a null job id. The related entity is turned into its vid string by
        // InventoryTypeService.toVid before the job id and vid overload runs.
        return getLatestAlarmForRelated(job == null ? null : job.getId(), InventoryTypeService.toVid(relatedEntity));
    }

    /**
     * Retrieve the latest alarm for the related objects.
     *
     * @param job job
     * @param relatedEntityVid related entity vid
     */
    @Transactional(readOnly = true)
    public Event getLatestAlarmForRelated(@N Job job, String relatedEntityVid) throws EventServiceException {
        // Only unwraps the job's id, passing null when there is no job, and forwards the vid as
        // given.
        return getLatestAlarmForRelated(job == null ? null : job.getId(), relatedEntityVid);
    }

    /**
     * Retrieve the latest alarm for the related objects.
     *
     * @param jobId jobId
     * @param relatedEntityVid related entity vid
     */
    @Transactional(readOnly = true)
    public Event getLatestAlarmForRelated(@N Long jobId, String relatedEntityVid) throws EventServiceException {
        // Every overload ends here. There is no try/catch, so only the lookup's failure arrives as
        // EventServiceException.
        return getEventDataMiningIntegration().getLatestAlarmForRelated(jobId, relatedEntityVid);
    }

    /**
     * Collects, for each related entity vid, the rendered description of the first job error alarm in the time range
     * from <code>start</code> to <code>finish</code> that refers to it.
     *
     * @param job job
     * @param relatedEntityVids related entity vids
     * @param start time start
     * @param finish time finish
     * @param outputType output type
     * @return values
     */
    public Map<String, String> collectLatestAlarmOfRelatedInSpecificDates(Job job, List<String> relatedEntityVids,
            DateTime start, DateTime finish, OUTPUT_TYPE outputType)
                    throws EventServiceException {

        // One query for the job's error alarms in the window serves every vid. This method has no
        // transaction annotation, and a failure from this call is not wrapped.
        List<Event> events = getEventDataMiningIntegration().getJobErrorAlarms(job, start, finish);

        Map<String, String> relatedEntityToErrorMap = new HashMap<>();

        // For each vid, the events are scanned in the order the integration returned them, and the
        // containsKey check lets only the first match win. Work grows as vids times events. A vid
        // listed twice finds its key already there and changes nothing, and a vid with no matching
        // event gets no entry.
        for (String relatedVid : relatedEntityVids) {
            events.forEach(event -> {
                if (event.getRelatedVids().contains(relatedVid) && !relatedEntityToErrorMap.containsKey(relatedVid)) {
                    // HTML escaping is on for every output type except CSV.
                    boolean escapeHtml = outputType != OUTPUT_TYPE.CSV;
                    String description = renderEventText(event.getDescription(), event, escapeHtml);
                    // For CSV, the rendered text is passed through convertToHyperLink. A null
                    // rendering is stored as a null value, and since the key then exists, no later
                    // event can replace it.
                    if (description != null && outputType == OUTPUT_TYPE.CSV) {
                        description = convertToHyperLink(description);
                    }
                    relatedEntityToErrorMap.put(relatedVid, description);
                }
            });
        }

        return relatedEntityToErrorMap;
    }

    /**
     * Converts the event's triggering user id to a DTO through eventDtoHelperService, using the
     * caller's map as a cache. A user id whose conversion returned a DTO is not converted again
     * for that map. Events without a triggering user get null, which is not cached. For example,
     * three events by user 7 and two without a user give one conversion of 7 and two nulls.
     */
    private EventUserInfoDto createUserInfo(Event event, Map<Long, EventUserInfoDto> cache)
            throws AuthenticationManagementException {
        EventUserInfoDto eventUserInfoDto = null;
        Long userId = event.getTriggeredByUserId();
        if (userId != null) {
            eventUserInfoDto = cache.get(userId);
            if (eventUserInfoDto == null) {
                cache.put(userId, eventUserInfoDto = eventDtoHelperService.toDto(userId));
            }
        }
        return eventUserInfoDto;
    }

    /**
     * Returns events in given filter {@link Filter}.
     */
    @Transactional(readOnly = true)
    public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds)
            throws EventServiceException {
        return getEventDataMiningIntegration().getEventsByCriteria(filter, includeUserIds, excludeUserIds);
    }

    /**
     * Public, so other code can reach the integration directly. Each call reads the settings
     * again, with no caching, so the chosen implementation always follows the current database
     * settings.
     */
    public EventDataMiningIntegration getEventDataMiningIntegration()
            throws EventServiceException {
        DatabaseSettings settings = null;
        try {
            // A failure reading the settings is wrapped in EventServiceException, so callers see
            // one exception type for lookup problems.
            settings = externalDatabaseService.getCurrentDatabaseSettings();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
        // The settings type is the key that selects one implementation among those the locator
        // returns for EventDataMiningIntegration.
        return integrationLocatorService.getIntegrations(EventDataMiningIntegration.class).get(settings.getType());
    }

    /**
     * Returns counts of monitoring alarms related to the given entity.
     *
     * @param vid
     *            the related entity vid
     * @return the alarm count snapshot
     * @throws EventServiceException
     *             on failure
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getCountMonitoringAlarmSnapshot(String vid) throws EventServiceException {
        // Counts monitoring alarms for one entity. Warnings, errors and dismissible alarms are
        // scoped by relatedVid1 and source MONITORING, and each requires hidden and dismissed to
        // be false.
        try {
            // get numbers of non-hidden and non-dismissed
            Integer warnings =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "relatedVid1",
                                    vid,
                                    "type", TYPE.ALARM, "severity", SEVERITY.WARNING, "source", SOURCE.MONITORING)));
            Integer errors =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "relatedVid1",
                                    vid,
                                    "type", TYPE.ALARM, "severity", SEVERITY.ERROR, "source", SOURCE.MONITORING)));
            // These two counts match only by event name, with no vid and no source criterion. They
            // therefore count such error alarms across all entities and add the same amount to
            // every vid's error total.
            Integer errorLic18 =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "name", "lic18",
                                    "type", TYPE.ALARM, "severity", SEVERITY.ERROR)));
            Integer error335 =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "name",
                                    "error335",
                                    "type", TYPE.ALARM, "severity", SEVERITY.ERROR)));
            // The dismissible count is scoped to the vid and the monitoring source like warnings,
            // with no severity criterion.
            Integer dismissables =
                    gr.getInstanceCount(Event.class, Filter.create().withEqAndCriteria(
                            CollectionUtils.lmap("hidden", Boolean.FALSE, "dismissed", Boolean.FALSE, "relatedVid1",
                                    vid, "type", TYPE.ALARM, "dismissible", Boolean.TRUE, "source", SOURCE.MONITORING)));

            // Example: 2 monitoring errors for the vid, 1 lic18 alarm and 0 error335 alarms give
            // an error total of 3. No list or paging values are passed: -1, -1 and null take their
            // places.
            return AlarmsJobSnapshotDto.itemSnapshot(null, warnings, errors + errorLic18 + error335, -1, -1, null,
                    dismissables);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns snapshot of monitoring alarms filtered by given search phrase and paging parameters.
     *
     * @param vid
     *            the related entity vid
     * @param searchPhrase
     *            the search phrase used to filter alarms
     * @param start
     *            the start index for page
     * @param pageSize
     *            the size of page
     * @return the alarm snapshot
     * @throws EventServiceException
     *             on failure
     */
    @Transactional(readOnly = true)
    public AlarmsJobSnapshotDto getMonitoringAlarms(String vid, @N String searchPhrase, int start, int pageSize)
            throws EventServiceException {
        try {
            // Unlike the count snapshot above, the listing is left wholly to the integration,
            // including search and paging.
            return getEventDataMiningIntegration().getMonitoringAlarms(vid, searchPhrase, start, pageSize);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Returns alarm lParams by rParam
     *
     * @param type
     *            rParam
     * @return list of lParam
     * @throws EventServiceException
     *             on failure
     */
    public List<Long> getAlarmLParamsByRParam(ResourceConstants.TYPE type) throws EventServiceException {
        try {
            // The type enum is handed to the integration as it is, and the integration returns the
            // matching lParam values.
            return getEventDataMiningIntegration().getAlarmLParamsByRParam(type);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Dismiss events that match <code>filter</code>.
     *
     * @param filter
     *            criteria with conditions in {@link Filter}.
     * @throws EventServiceException
     */
    public void dismissEventsWithCriteria(Filter filter) throws EventServiceException {
        // Has neither @Transactional nor a try/catch in this class. A failure from the integration
        // reaches the caller unwrapped, while a lookup failure arrives as EventServiceException.
        getEventDataMiningIntegration().dismissEventsWithCriteria(filter);
    }

    /**
     * Another grouped count in its own read-only transaction. The row layout comes from the
     * integration.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<Object[]> getCountAlarmBySource() throws EventServiceException {
        try {
            return getEventDataMiningIntegration().getCountAlarmBySource();
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

}
