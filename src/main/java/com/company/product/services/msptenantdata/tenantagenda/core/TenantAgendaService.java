/*
 * Builds calendar events from stored multi-tenant agenda rows and keeps the TenantAgenda table
 * within bounds. Reads go either through GenericResolver or through the
 * TenantAgendaDataMiningIntegration picked for the current external database type, and rows whose
 * tenant is unavailable are dropped. Scheduled rows (auto update, job, repository maintenance,
 * self backup) become Schedule objects, which ScheduleCalculationService expands into run times
 * that are emitted as TenantCalendarEvent objects. Job events are extended by the chains of jobs
 * they trigger. Finished-execution rows map straight to events using their stored execution start,
 * end and state. The remaining methods pre-create blank rows, count rows, look up a row by an
 * item's key, and delete rows in batches, by id list, by missing items or by age.
 */
package com.company.product.services.msptenantdata.tenantagenda.core;

import com.company.product.api.services.msptenantdata.tenantagenda.TenantAgendaManagementException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.autoupdate.core.calendar.AutoUpdateCalendarService;
import com.company.product.services.backup.core.calendar.RepositoryMaintenanceCalendarService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.calendar.JobCalendarService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaDeletableInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantCalendarEvent;
import com.company.product.services.msptenantdata.tenantagenda.core.mining.integration.TenantAgendaDataMiningIntegration;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.selfbackup.core.calendar.SelfBackupCalendarService;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.hibernate.HibernateUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only fields are injected collaborators and one constant, so calls share
 * no mutable state of their own; every list it returns is either built here or comes straight from
 * the resolver or the integration.
 */
@Service
public class TenantAgendaService {

    /**
     * Reports only the outcome of prepareEmptyData: how many blank rows were inserted and how long
     * that took.
     */
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;
    /**
     * Runs entity queries, counts and removals, and reattaches each row's tenant before that
     * tenant's fields are read or placed on an event.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Expands a Schedule into its run times between two bounds that are first shifted into the
     * schedule's own time zone.
     */
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;
    @Autowired
    private SelfBackupCalendarService selfBackupCalendarService;
    @Autowired
    private RepositoryMaintenanceCalendarService repositoryMaintenanceCalendarService;
    @Autowired
    private AutoUpdateCalendarService autoUpdateCalendarService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;
    @Autowired
    private JobCalendarService jobCalendarService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Together with integrationLocatorService, supplies the settings whose database type selects
     * the data-mining integration in getDatabaseIntegration.
     */
    @Autowired
    private ExternalDatabaseService externalDatabaseService;
    /**
     * Supplies the enabled tenant list and the availability test that each tenant must pass before
     * any of its rows become events.
     */
    @Autowired
    private MtDataCollectService mtDataCollectService;
    /**
     * Used only by prepareEmptyData to reach the current Hibernate session and its JDBC
     * connection.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Settings are read on every call rather than cached here, so each delegating method looks up
     * the integration afresh. Any failure while reading them, checked or not, is wrapped in
     * TenantAgendaManagementException, and the lookup below runs only after a successful read.
     */
    public TenantAgendaDataMiningIntegration getDatabaseIntegration() throws TenantAgendaManagementException {
        DatabaseSettings settings = null;
        try {
            settings = externalDatabaseService.getCurrentDatabaseSettings();
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
        // The integration is picked from the registered TenantAgendaDataMiningIntegration beans by
        // the database type of the current settings.
        return integrationLocatorService.getIntegrations(TenantAgendaDataMiningIntegration.class).get(settings.getType());
    }

    /**
     * Returns the first stored row matching the key of the incoming item, or null when none
     * matches or the type has no branch below. Rows for a finished execution are matched by tenant
     * uuid, vid and execution id, whatever their type or running flag. Scheduled rows need a null
     * execution id plus a type-specific key. For those, running true matches only true, while
     * false matches false or null, so rows never marked count as not running.
     */
    public TenantAgenda getExist(String tid, TenantAgendaCollectInfo info, boolean running) {
        List<TenantAgenda> tenantAgendaList = new ArrayList<>();
        if (info.getIdItemExecution() != null) {
            tenantAgendaList = gr.getMultipleByAttribute(TenantAgenda.class, Restriction.withAlias("tenant"),
                "tenant.uuid", tid, "vid", info.getVid(), "idItemExecution", info.getIdItemExecution());
        } else if (info.getType().equals(TenantAgenda.TYPE.AUTO_UPDATE)) {
            // Auto update rows are keyed by tenant alone, without a vid, so one scheduled row per
            // tenant and running state is expected.
            tenantAgendaList = gr.getMultipleByAttribute(TenantAgenda.class, Restriction.withAlias("tenant"),
                "tenant.uuid", tid, "type", TenantAgenda.TYPE.AUTO_UPDATE, "idItemExecution", null, "running", running ? true : CollectionUtils.set(false, null));
        } else if (info.getType().equals(TenantAgenda.TYPE.SELF_BACKUP)) {
            tenantAgendaList = gr.getMultipleByAttribute(TenantAgenda.class, Restriction.withAlias("tenant"),
                "tenant.uuid", tid, "vid", info.getVid(), "type", TenantAgenda.TYPE.SELF_BACKUP, "idItemExecution", null, "running",
                    running ? true : CollectionUtils.set(false, null));
        } else if (info.getType().equals(TenantAgenda.TYPE.REPO_MAINTENANCE)) {
            // Repository maintenance adds the maintenance type to the key, so one target vid can
            // hold separate rows for self heal, verification and space reclaim.
            tenantAgendaList = gr.getMultipleByAttribute(TenantAgenda.class, Restriction.withAlias("tenant"),
                "tenant.uuid", tid, "vid", info.getVid(), "schRepoMaintenanceType", info.getSchRepoMaintenanceType(),
                "idItemExecution", null, "running", running ? true : CollectionUtils.set(false, null));
        } else if (info.getType().equals(TenantAgenda.TYPE.JOB)) {
            // Job rows are keyed by vid and job schedule id, so a job with several schedules has
            // one row per schedule.
            tenantAgendaList = gr.getMultipleByAttribute(TenantAgenda.class, Restriction.withAlias("tenant"),
                "tenant.uuid", tid, "vid", info.getVid(), "jobSchId", info.getJobSchId(), "idItemExecution", null,
                "running", running ? true : CollectionUtils.set(false, null));
        }
        // With several matches, the first in the resolver's order is returned and the rest are
        // ignored.
        if (tenantAgendaList.size() > 0) {
            return tenantAgendaList.get(0);
        }
        return null;
    }

    /**
     * Delegates to the database-specific integration, passing batchSize through unchanged.
     */
    public List<TenantAgenda> getListEmptyTenantAgendaInsert(int batchSize) throws TenantAgendaManagementException {
        return getDatabaseIntegration().getListEmptyTenantAgendaInsert(batchSize);
    }

    /**
     * Matches on tenant entity and type only, so scheduled and finished rows, running or not, are
     * all returned.
     */
    public List<TenantAgenda> getList(Tenant tenant, TenantAgenda.TYPE type) {
        return gr.getMultipleByAttribute(TenantAgenda.class, null, "tenant", tenant, "type", type);
    }

    /**
     * Loads rows of one type matching searchText and the running flag, then keeps only rows whose
     * tenant mtDataCollectService does not report as unavailable. The test uses the tenant's uuid,
     * remote flag, enabled flag and whether its state is inaccessible. The check runs once per
     * row, so a tenant with many rows is tested many times.
     */
    private List<TenantAgenda> getListByTenantAvailable(TenantAgenda.TYPE type, String searchText, boolean running) throws TenantAgendaManagementException {
        List<TenantAgenda> tenantAgendaList = getDatabaseIntegration().getTenantAgendaByTypeAndSearchText(type, searchText, running);
        // Returns the integration's own empty list without touching any tenant.
        if (tenantAgendaList.isEmpty()) {
            return tenantAgendaList;
        }

        // get the tenant available
        List<TenantAgenda> tenantAgendaAvailable = tenantAgendaList.stream()
            .filter(t -> {
                Tenant tenant = gr.reattach(t.getTenant());
                return !mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                                tenant.isRemoteTenant(),
                                tenant.getStateInfo().getEnabled(),
                                tenant.getStateInfo().getState().isInaccessible());
            })
            .collect(Collectors.toList());
        return tenantAgendaAvailable;
    }

    /**
     * Loads finished rows of one type, drops unavailable tenants, takes the first limit rows,
     * keeps those whose start or end lies strictly inside the window, and sorts them by start.
     * Because limit applies before the window test, fewer than limit rows may come back even when
     * more in-window rows exist. For a 10:00 to 12:00 window: 11:00 to 13:00 is kept by its start
     * and 09:00 to 10:30 by its end. Both 09:00 to 13:00 and exactly 10:00 to 12:00 are dropped,
     * since isAfter and isBefore exclude the bounds.
     */
    private List<TenantAgenda> getListFinishedByTenantAvailable(TenantAgenda.TYPE type, String searchText,
                                                                int limit, DateTime fromDate, DateTime toDate) throws TenantAgendaManagementException {
        List<TenantAgenda> tenantAgendaList = getDatabaseIntegration().getFinishedTenantAgendaByTypeAndSearchText(type, searchText);
        if (tenantAgendaList.isEmpty()) {
            return tenantAgendaList;
        }

        // get the tenant available
        List<TenantAgenda> tenantAgendaAvailable = tenantAgendaList.stream()
            .filter(t -> {
                Tenant tenant = gr.reattach(t.getTenant());
                return !mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                    tenant.isRemoteTenant(),
                    tenant.getStateInfo().getEnabled(),
                    tenant.getStateInfo().getState().isInaccessible());
            })
            .limit(limit)
            .filter(t -> (t.getFinishedExecutionStarted().isAfter(fromDate) && t.getFinishedExecutionStarted().isBefore(toDate))
                || (t.getFinishedExecutionEnd().isAfter(fromDate) && t.getFinishedExecutionEnd().isBefore(toDate)))
            .sorted(Comparator.comparing(t -> t.getFinishedExecutionStarted()))
            .collect(Collectors.toList());
        return tenantAgendaAvailable;
    }

    /**
     * Pages running rows across tenants: it narrows the enabled tenants to available ones and
     * hands their ids to the integration, which applies start, pageSize and searchText. Returns an
     * empty list when no tenant is enabled, when none is available, or when the integration
     * returns null or nothing. Any exception along the way is wrapped.
     */
    public List<TenantAgenda> getRunningActivities(int start, int pageSize, String searchText)
        throws TenantAgendaManagementException {
        try {
            Collection<Tenant> tenants = mtDataCollectService.getEnabledTenantList();
            if (tenants.isEmpty()) {
                return new ArrayList<>();
            }

            // Availability uses the same four tenant fields as the row filters above, read here
            // directly from the enabled tenants without reattaching them.
            List<Long> availableTenantIds = tenants.stream()
                .filter(t -> !mtDataCollectService.isTenantUnavailable(t.getUuid(),
                    t.isRemoteTenant(),
                    t.getStateInfo().getEnabled(),
                    t.getStateInfo().getState().isInaccessible()))
                .map(Tenant::getId)
                .collect(Collectors.toList());

            // The collected id list is never null here; empty means every enabled tenant is
            // unavailable, and the integration query is skipped.
            if (CollectionUtils.isNullOrEmpty(availableTenantIds)) {
                return new ArrayList<>();
            }

            List<TenantAgenda> runningTenantActivities = null;
            runningTenantActivities = getDatabaseIntegration()
                .getRunningTenantActivities(start, pageSize, searchText, availableTenantIds);
            return CollectionUtils.isNotNullAndNotEmpty(runningTenantActivities) ? runningTenantActivities : new ArrayList<>();
        } catch(Exception e) {
            throw new TenantAgendaManagementException(e);
        }
    }

    /**
     * Merges predicted events from four sources in a fixed order: auto update, job schedules,
     * repository maintenance, self backup. The count is checked only between sources, and each
     * later source receives the full maxAgendaCount rather than what is left, so the total can
     * exceed it. Example with maxAgendaCount 10: 6 auto update events pass the first check, job
     * schedules may then add 9 more for 15 in total, and the remaining sources are skipped.
     */
    public List<TenantCalendarEvent> calculateCalendarEventFromAvailableTenants(DateTime fromDate, DateTime toDate,
                                                                  int maxAgendaCount, String searchText) throws TenantAgendaManagementException {
        try {
            List<TenantCalendarEvent> allResult = new ArrayList<>();

            // 1. auto update
            List<TenantCalendarEvent> autoUpdateResult = calculateFromAutoUpdate(fromDate, toDate, searchText);
            if (!autoUpdateResult.isEmpty()) {
                allResult.addAll(autoUpdateResult);
            }


            // Auto update events are not capped by maxAgendaCount, so this first check alone can
            // already end the merge.
            if (allResult.size() >= maxAgendaCount) {
                return allResult;
            }
            // 2. job schedule
            List<TenantCalendarEvent> jobResult = calculateFromJobSchedules(fromDate, toDate, maxAgendaCount, searchText);
            if (!jobResult.isEmpty()) {
                allResult.addAll(jobResult);
            }


            if (allResult.size() >= maxAgendaCount) {
                return allResult;
            }
            // 3. repo schedules
            List<TenantCalendarEvent> repoResult = calculateFromRepoSchedules(fromDate, toDate, maxAgendaCount, searchText);
            if (!repoResult.isEmpty()) {
                allResult.addAll(repoResult);
            }


            if (allResult.size() >= maxAgendaCount) {
                return allResult;
            }
            // 4. self backup schedules
            List<TenantCalendarEvent> selfBackupResult = calculateFromSelfBackupSchedule(fromDate, toDate, maxAgendaCount, searchText);
            if (!selfBackupResult.isEmpty()) {
                allResult.addAll(selfBackupResult);
            }

            // Self backup events are added without a further check, since nothing follows them.
            return allResult;
        } catch (Throwable t) {
            // Catches Throwable, so errors, and exceptions already of type
            // TenantAgendaManagementException, are wrapped again.
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Predicts job runs from the rows getListByTenantAvailable returns for JOB with running false.
     * The cap is checked only before each row, and one row can add all its run dates plus its
     * triggered chains, so the result can overshoot maxAgendaCount. With no authenticated user, no
     * row passes the test below and the list stays empty.
     */
    private List<TenantCalendarEvent> calculateFromJobSchedules(DateTime fromDate, DateTime toDate, int maxAgendaCount,
                                                                String searchText) throws TenantAgendaManagementException {
        List<TenantCalendarEvent> result = new ArrayList<>();
        UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        List<TenantAgenda> tenantActivities = getListByTenantAvailable(TenantAgenda.TYPE.JOB, searchText, false);
        for (TenantAgenda agenda : tenantActivities) {
            if (result.size() >= maxAgendaCount) {
                break;
            }
            // A row needs view permission for its job type, an enabled schedule and a non-trigger
            // schedule. Trigger-scheduled jobs have no run dates of their own and appear only
            // through calculateTriggeredJobs, under the job that triggers them.
            if (auth != null && JobSecurityCheckService.hasView(auth, agenda.getJobType()) && agenda.getJobSchEnabled() && !agenda.isTriggerSchedule()) {
                // The reference time anchors the schedule calculation just before the stored next
                // run; a FeatureNotSupportedException from it propagates out of this method.
                DateTime referenceTime = getReferenceTime(agenda);
                Schedule schedule = createFromJobScheduleTenantAgenda(referenceTime, agenda);
                result.addAll(calculate(schedule, agenda, fromDate, toDate));
            }
        }

        return result;
    }

    /**
     * Builds a Schedule from the job columns of a row. When no schedule type is stored, the type
     * is converted from the job schedule retention type; the time zone comes from
     * jobSchResolveTimezone, and the reference time is the computed one passed in. Trigger run
     * type, events and item are set only for TRIGGER schedules and left null otherwise, and uuid
     * and name stay null.
     */
    private Schedule createFromJobScheduleTenantAgenda(DateTime referenceTime, TenantAgenda agenda) {
        ScheduleConstants.ScheduleType scheduleType = agenda.getSchType() != null ? agenda.getSchType() : DtoHelperService.convertJobScheduleRetentionTypeToScheduleType(agenda.getJobSchRetentionType());
        boolean isTrigger = ScheduleConstants.ScheduleType.TRIGGER.equals(scheduleType);
        return new Schedule().setUuid(null).setName(null)
            .setType(scheduleType).setStartTime(agenda.getSchStartTime()).setEndTime(agenda.getSchEndTime())
            .setEveryType(agenda.getSchEveryType()).setEvery(agenda.getSchEvery())
            .setTimezone(agenda.jobSchResolveTimezone()).setOn(agenda.getOn()).setReferenceTime(referenceTime)
            .setMonthlyEveryType(agenda.getSchMonthlyEveryType()).setDayOfMonth(agenda.getSchDayOfMonth())
            .setDayOfWeek(agenda.getSchDayOfWeek()).setMonth(agenda.getSchMonth())
            .setEffectiveDate(agenda.getSchEffectiveDate())
            .setTriggerRunType(isTrigger ? agenda.getSchTriggerRunType() : null)
            .setTriggerEvents(isTrigger ? agenda.getSchTriggerEvents() : null)
            .setTriggerItem(isTrigger ? agenda.getSchTriggerItem() : null);
    }

    /**
     * Expands one job schedule into events between fromDate and toDate, then appends events for
     * the jobs it triggers. withZone keeps the instant of each bound and changes only the zone
     * used to evaluate the schedule. The system's first day of week is passed so that weekly rules
     * follow the configured week.
     */
    private List<TenantCalendarEvent> calculate(Schedule schedule, TenantAgenda agenda, DateTime fromDate, DateTime toDate)
        throws TenantAgendaManagementException {
        List<TenantCalendarEvent> result = new ArrayList<>();
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so an unknown
        // time zone id shifts the run dates rather than failing.
        DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
        List<DateTime> runDates = scheduleCalculationService.getRunDateTimes(
            schedule, fromDate.withZone(tz), toDate.withZone(tz),
            DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek()));

        // By default every event lasts the job schedule's estimated duration.
        long duration = agenda.getJobSchEstimatedMillis();

        // non-periodic or daily schedules with an end time use the real start-to-end span
        boolean hasActualEndDate = false;
        // The left operand short-circuits, so the every type is read only for periodic schedules.
        // An end time earlier than the start is taken to cross midnight: a start of 22:00 and an
        // end of 02:00 on the same day give -72,000,000 ms, and adding 86,400,000 gives 14,400,000
        // ms, or four hours.
        if ((!schedule.isPeriodic() || schedule.getEveryType().equals(ScheduleConstants.EveryType.DAY)) && schedule.getEndTime() != null) {
            duration = schedule.getEndTime().getTime() - schedule.getStartTime().getTime();
            if (duration < 0) {
                duration += 24 * 60 * 60 * 1000;
            }
            hasActualEndDate = true;
        }

        // Creates one event per run date, each ending duration after its start and flagged with
        // whether that end is the real end time or an estimate.
        for (DateTime runDate : runDates) {
            TenantCalendarEvent eventDto = new TenantCalendarEvent();
            // The colour follows whether the job is enabled for processing, which is separate from
            // the schedule-enabled flag the caller already checked.
            eventDto.setTenant(gr.reattach(agenda.getTenant())).setType(CalendarEvent.TYPE.JOB)
                .setTitle(agenda.getName()).setColorId(
                agenda.getJobSchJobEnabledForProcessing() ? CalendarEvent.COLOR_ID.ENABLED : CalendarEvent.COLOR_ID.DISABLED)
                .setTargetVid(agenda.getVid()).setStartDate(runDate).setEndDate(runDate.plus(duration))
                .setHasActualEndDate(hasActualEndDate);
            result.add(eventDto);
        }


        // calculate on the jobs is triggered
        List<TenantCalendarEvent> triggerJobsResult = new ArrayList<>();
        // Starts at depth 0 with this job's events as parents. Only toDate is passed, since
        // triggered events are cut off only when their start passes toDate.
        calculateTriggeredJobs(agenda, result, triggerJobsResult, toDate, 0);
        if (!triggerJobsResult.isEmpty()) {
            result.addAll(triggerJobsResult);
        }

        return result;
    }

    /**
     * Caps how deep trigger chains are followed. Depths 0 to 4 are expanded, so at most five
     * levels of triggered jobs appear below a scheduled job, and the recursion ends even if jobs
     * trigger each other in a cycle.
     */
    private static final int MAX_RECURSIVE_DEEP = 5;
    /**
     * Walks the jobs triggered by parentAgenda depth-first, appending their events to allResult.
     * Each triggered job gets one event per parent event, starting when the parent event ends plus
     * any trigger delay and lasting the job's estimated duration. For example, a parent event
     * ending at 10:00, a DELAYED trigger of 15 MINUTE and a 30-minute estimate give 10:15 to
     * 10:45. Each job's own events then become the parents for the next level.
     */
    private void calculateTriggeredJobs(TenantAgenda parentAgenda, List<TenantCalendarEvent> parentResult,
                                        List<TenantCalendarEvent> allResult, DateTime toDate, int recursiveDeep) throws TenantAgendaManagementException {
        // An empty parent list returns before the lookup of triggered rows, so a chain ends at the
        // first level that yields no events.
        if (recursiveDeep == MAX_RECURSIVE_DEEP || parentResult.isEmpty()) {
            return;
        }
        // get all job triggered by this job
        List<TenantAgenda> triggeredActivities = getTenantAgendaContainTriggeredJobSchedule(parentAgenda);
        // A triggered row must name the parent's vid as its trigger item. The lookup already
        // narrows by that vid, and the loop checks it again along with the enabled and trigger
        // flags.
        String triggeredJobVid = parentAgenda.getVid();
        for (TenantAgenda agenda : triggeredActivities) {
            List<TenantCalendarEvent> currentJobResult = new ArrayList<>();
            if (agenda.getJobSchEnabled() && agenda.isTriggerSchedule() && triggeredJobVid.equals(agenda.getSchTriggerItem())) {
                long estimatedMillis = agenda.getJobSchEstimatedMillis();
                Boolean jobEnabledForProcessing = agenda.getJobSchJobEnabledForProcessing();
                long delayMillis = getDelayMillis(agenda.getSchTriggerRunType(), agenda.getSchEvery(), agenda.getSchEveryType());
                for (TenantCalendarEvent parentEventDto : parentResult) {
                    // The parent's end already includes its duration, so the child follows the
                    // parent's finish rather than its start.
                    DateTime startDate = parentEventDto.getEndDate().plus(delayMillis);
                    DateTime endDate = startDate.plus(estimatedMillis);

                    // Joda compares instants, so converting toDate to the start's zone does not
                    // change the outcome. A start exactly at toDate is still kept, and the event's
                    // end may fall past toDate.
                    if (startDate.isAfter(toDate.withZone(startDate.getZone()))) {
                        continue;
                    }

                    TenantCalendarEvent eventDto = new TenantCalendarEvent();
                    eventDto.setTenant(gr.reattach(agenda.getTenant())).setTitle(agenda.getName())
                        .setType(CalendarEvent.TYPE.JOB)
                        .setColorId(jobEnabledForProcessing ? CalendarEvent.COLOR_ID.ENABLED : CalendarEvent.COLOR_ID.DISABLED)
                        .setTargetVid(agenda.getVid()).setStartDate(startDate).setEndDate(endDate)
                        .setHasActualEndDate(false);
                    currentJobResult.add(eventDto);
                }

                if (!currentJobResult.isEmpty()) {
                    allResult.addAll(currentJobResult);
                }

                // Recurses even when this job produced no events; the next call then returns at
                // the empty check.
                calculateTriggeredJobs(agenda, currentJobResult, allResult, toDate, recursiveDeep + 1);
            }
        }
    }

    /**
     * Looks up rows by the parent's tenant uuid and vid, reattaching the tenant first so its uuid
     * can be read.
     */
    private List<TenantAgenda> getTenantAgendaContainTriggeredJobSchedule(TenantAgenda tenantAgenda) throws TenantAgendaManagementException {
        return getDatabaseIntegration().getTenantAgendaContainTriggeredJobSchedule(
            gr.reattach(tenantAgenda.getTenant()).getUuid(), tenantAgenda.getVid());
    }

    /**
     * Returns the instant from which the job schedule is calculated; when no next run is stored,
     * the current time in the job's time zone is used instead. For example, a next run of 12:00
     * with every 15 MINUTE gives 11:45. Periodic every types other than SECOND, MINUTE, HOUR and
     * DAY throw FeatureNotSupportedException, naming the schedule type, or the retention type when
     * no schedule type is stored.
     */
    private DateTime getReferenceTime(TenantAgenda agenda) {
        // step back from the next run by one interval, in the job schedule's timezone
        DateTime referenceTime;
        if (agenda.getJobSchNextRun() != null) {
            long minusMillis;
            if (agenda.isPeriodicSchedule()) {
                int every = agenda.getSchEvery();
                switch (agenda.getSchEveryType()) {
                    case SECOND:
                        minusMillis = every * 1000L;
                        break;
                    case MINUTE:
                        minusMillis = every * 60L * 1000;
                        break;
                    case HOUR:
                        minusMillis = every * 60L * 60 * 1000;
                        break;
                    case DAY:
                        // The long literal makes the product long before it can overflow int:
                        // every 30 DAY gives 2,592,000,000 ms, above the int maximum of
                        // 2,147,483,647.
                        minusMillis = every * 24L * 60 * 60 * 1000;
                        break;
                    default:
                        throw new FeatureNotSupportedException("Unsupported schedule type: "
                            + (agenda.getSchType() != null ? agenda.getSchType(): agenda.getJobSchRetentionType()));
                }
            } else {
                // non-periodic schedules step back a single millisecond
                minusMillis = 1;
            }
            DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(agenda.jobSchResolveTimezone()));
            // minus works on the instant, and withZone only changes the zone the result is
            // expressed in.
            referenceTime = agenda.getJobSchNextRun().minus(minusMillis).withZone(tz);
        } else {
            referenceTime = DatetimeUtils.getCurrentDatetimeInTz(agenda.jobSchResolveTimezone());
        }
        return referenceTime;
    }

    /**
     * Only DELAYED triggers wait; any other run type returns 0 without reading every or everyType,
     * so those may be null there. For example, DELAYED with every 2 HOUR gives 7,200,000 ms. The
     * units and long arithmetic match getReferenceTime.
     */
    private long getDelayMillis(ScheduleConstants.TriggerRunType triggerRunType, Integer every, ScheduleConstants.EveryType everyType) {
        long delayMillis = 0;
        if (triggerRunType == ScheduleConstants.TriggerRunType.DELAYED) {
            switch (everyType) {
                case SECOND:
                    delayMillis = every * 1000L;
                    break;
                case MINUTE:
                    delayMillis = every * 60L * 1000;
                    break;
                case HOUR:
                    delayMillis = every * 60L * 60 * 1000;
                    break;
                case DAY:
                    delayMillis = every * 24L * 60 * 60 * 1000;
                    break;
                default:
                    throw new FeatureNotSupportedException("Unsupported everyType: " + everyType);
            }
        }
        return delayMillis;
    }

    /**
     * Predicts repository maintenance runs from the rows getListByTenantAvailable returns for
     * REPO_MAINTENANCE with running false. Each row carries one maintenance type, so at most one
     * of the three branches adds events for it, and rows of any other type add none. The cap is
     * checked between rows, but one branch can add all its run dates at once, so the result can
     * overshoot maxEventCount.
     */
    private List<TenantCalendarEvent> calculateFromRepoSchedules(DateTime fromDate, DateTime toDate, int maxEventCount,
                                                                 String searchText) throws TenantAgendaManagementException {
        try {
            List<TenantCalendarEvent> result = new ArrayList<>();
            List<TenantAgenda> tenantActivities = getListByTenantAvailable(TenantAgenda.TYPE.REPO_MAINTENANCE, searchText, false);
            for (TenantAgenda activity: tenantActivities) {
                if (result.size() >= maxEventCount) {
                    return result;
                }

                if (activity.getSchRepoMaintenanceType() == TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.SELF_HEAL) {
                    Schedule selfHealSchedule = convertToSchedule(activity);
                    if (selfHealSchedule != null) {
                        convertToTenantCalendarEventRepoInfo(
                            selfHealSchedule,
                            result,
                            fromDate,
                            toDate,
                            MaintenanceExecution.TYPE.SELF_HEAL,
                            activity);
                    }
                }

                if (result.size() >= maxEventCount) {
                    return result;
                }

                if (activity.getSchRepoMaintenanceType() == TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.VERIFICATION) {
                    Schedule verificationSchedule = convertToSchedule(activity);
                    if (verificationSchedule != null) {
                        convertToTenantCalendarEventRepoInfo(
                            verificationSchedule,
                            result,
                            fromDate,
                            toDate,
                            MaintenanceExecution.TYPE.BACKUP_VERIFICATION,
                            activity);
                    }
                }

                if (result.size() >= maxEventCount) {
                    return result;
                }

                if (activity.getSchRepoMaintenanceType() == TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.SPACE_RECLAIM) {
                    Schedule consolidationSchedule = convertToSchedule(activity);
                    if (consolidationSchedule != null) {
                        convertToTenantCalendarEventRepoInfo(
                            consolidationSchedule,
                            result,
                            fromDate,
                            toDate,
                            MaintenanceExecution.TYPE.SPACE_RECLAIM,
                            activity);
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Appends one event per run date to the caller's result list. Every maintenance type shares
     * the single estimate from repositoryMaintenanceCalendarService. The title is built once per
     * row from the row name and maintenance type, and the colour is always ENABLED. Any failure is
     * wrapped.
     */
    private void convertToTenantCalendarEventRepoInfo(
        Schedule scheduleValue,
        List<TenantCalendarEvent> result,
        DateTime fromDate,
        DateTime toDate,
        MaintenanceExecution.TYPE maintenanceType,
        TenantAgenda tenantAgenda
    ) throws TenantAgendaManagementException {
        try {
            // Run dates are evaluated in the schedule's stored time zone with the system's first
            // day of week, as in calculate.
            DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(scheduleValue.resolveTimezone()));
            List<DateTime> runDates = scheduleCalculationService.getRunDateTimes(
                scheduleValue, fromDate.withZone(tz), toDate.withZone(tz),
                DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek()));

            long estimatedMillis = repositoryMaintenanceCalendarService.getEstimateMillis();

            String eventTitle = repositoryMaintenanceCalendarService.getCalendarEventTitle(tenantAgenda.getName(), maintenanceType);
            for (DateTime runDate : runDates) {
                TenantCalendarEvent eventDto = new TenantCalendarEvent();
                eventDto.setTenant(gr.reattach(tenantAgenda.getTenant())).setType(repositoryMaintenanceCalendarService.getCalendarEventType(maintenanceType))
                    .setTitle(eventTitle)
                    .setColorId(CalendarEvent.COLOR_ID.ENABLED)
                    .setTargetVid(tenantAgenda.getVid())
                    .setStartDate(runDate).setEndDate(runDate.plus(estimatedMillis))
                    .setHasActualEndDate(false);
                result.add(eventDto);
            }
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Predicts self backup runs from the rows getListByTenantAvailable returns for SELF_BACKUP
     * with running false, using the stored schedule columns and one estimate from
     * selfBackupCalendarService. Unlike the other sources, the cap is exact: the check runs before
     * every event, so for zero or more the list never passes maxEventCount, and 0 yields an empty
     * list. The break leaves only the inner loop, so later rows still have their run dates
     * calculated before stopping at the first one.
     */
    public List<TenantCalendarEvent> calculateFromSelfBackupSchedule(DateTime fromDate, DateTime toDate,
                                                                     int maxEventCount, String searchText) throws TenantAgendaManagementException {
        try {
            List<TenantCalendarEvent> result = new ArrayList<>();
            List<TenantAgenda> tenantActivities = getListByTenantAvailable(TenantAgenda.TYPE.SELF_BACKUP, searchText, false);
            for (TenantAgenda activity: tenantActivities) {

                Schedule selfBackupSchedule = convertToSchedule(activity);
                DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(selfBackupSchedule.resolveTimezone()));
                List<DateTime> runDates = scheduleCalculationService.getRunDateTimes(
                    selfBackupSchedule, fromDate.withZone(tz), toDate.withZone(tz),
                    DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek()));
                long estimatedMillis = selfBackupCalendarService.getEstimateMillis();

                for (DateTime runDate : runDates) {
                    if (result.size() == maxEventCount) {
                        break;
                    }

                    TenantCalendarEvent eventDto = new TenantCalendarEvent();
                    // Self backup events carry no target vid.
                    eventDto.setTenant(gr.reattach(activity.getTenant())).setType(CalendarEvent.TYPE.SELF_BACKUP)
                        .setTitle(activity.getName()).setColorId(CalendarEvent.COLOR_ID.ENABLED)
                        .setTargetVid(null).setStartDate(runDate).setEndDate(runDate.plus(estimatedMillis))
                        .setHasActualEndDate(false);
                    result.add(eventDto);
                }
            }

            return result;
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Copies every stored schedule column into a new Schedule, including the stored reference
     * time, time zone, trigger fields and run flags, and always returns a new object. Job rows use
     * createFromJobScheduleTenantAgenda instead, which computes the reference time and time zone.
     */
    private Schedule convertToSchedule(TenantAgenda agenda) {
        Schedule schedule = new Schedule();
        schedule.setUuid(agenda.getSchUuid()).setName(agenda.getSchName())
            .setReferenceTime(agenda.getSchReferenceTime()).setEffectiveDate(agenda.getSchEffectiveDate())
            .setType(agenda.getSchType()).setStartTime(agenda.getSchStartTime()).setEndTime(agenda.getSchEndTime())
            .setEveryType(agenda.getSchEveryType()).setEvery(agenda.getSchEvery()).setTimezone(agenda.getSchTimezone())
            .setOn(agenda.getOn()).setTriggerItem(agenda.getSchTriggerItem())
            .setTriggerItemSchedule(agenda.getSchTriggerItemSchedule())
            .setTriggerRunType(agenda.getSchTriggerRunType()).setTriggerEvents(agenda.getSchTriggerEvents())
            .setMonthlyEveryType(agenda.getSchMonthlyEveryType()).setDayOfMonth(agenda.getSchDayOfMonth())
            .setDayOfWeek(agenda.getSchDayOfWeek()).setMonth(agenda.getSchMonth())
            .setSilent(agenda.getSchSilent())
            .setCalculateFromNow(agenda.getSchCalculateFromNow())
            .setRunNow(agenda.getSchRunNow())
            .setRunOnce(agenda.getSchRunOnce());
        return schedule;
    }

    /**
     * Emits auto update events in the order the integration returns rows. It stops at the first
     * row that lacks a created time or time zone string, or whose start falls outside the window,
     * and returns what it has gathered, so later rows are not examined. The window is inclusive:
     * for 10:00 to 12:00, a start of exactly 12:00 is kept and a start of 12:01 ends the loop.
     * Events use the RUNNING colour and carry no vid, and this source takes no cap.
     */
    private List<TenantCalendarEvent> calculateFromAutoUpdate(DateTime fromDate, DateTime toDate,
                                                              String searchText) throws TenantAgendaManagementException {
        List<TenantCalendarEvent> result = new ArrayList<>();
        try {
            List<TenantAgenda> tenantActivities = getListByTenantAvailable(TenantAgenda.TYPE.AUTO_UPDATE, searchText, false);
            for (TenantAgenda activity: tenantActivities) {
                DateTime datetime = activity.getAutoCreatedTime();
                String timezoneStr = activity.getAutoTimezoneStr();
                if (datetime == null || timezoneStr == null) {
                    return result;
                }
                long estimatedMillis = autoUpdateCalendarService.getEstimatedMillis();
                DateTimeZone timezone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timezoneStr));
                DateTime startDate = DatetimeUtils.changeTimezone(datetime, timezone);
                DateTime endDate = startDate.plus(estimatedMillis);
                if (!startDate.isBefore(fromDate) && !startDate.isAfter(toDate)) {

                    TenantCalendarEvent eventDto = new TenantCalendarEvent();
                    eventDto.setTenant(gr.reattach(activity.getTenant())).setTitle(activity.getName())
                            .setColorId(CalendarEvent.COLOR_ID.RUNNING).setType(CalendarEvent.TYPE.AUTO_UPDATE)
                            .setStartDate(startDate).setEndDate(endDate).setHasActualEndDate(false);
                    result.add(eventDto);
                } else {
                    return result;
                }


            }
            return result;
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Merges events for finished executions in a fixed order: jobs, repository maintenance, self
     * backup. As with predicted events, the cap is checked only between sources and each source
     * receives the full maxAgendaCount, so the total can exceed it. Any Throwable is wrapped.
     */
    public List<TenantCalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate,
                                                                             int maxAgendaCount, String searchText) throws TenantAgendaManagementException {
        List<TenantCalendarEvent> allResult = new ArrayList<>();
        try {
            // 1, collect from finished job executions
            List<TenantCalendarEvent> jobResult = collectFromFinishedJobExecutions(fromDate, toDate, maxAgendaCount, searchText);
            if (!jobResult.isEmpty()) {
                allResult.addAll(jobResult);
            }


            if (allResult.size() >= maxAgendaCount) {
                return allResult;
            }
            // 2, collect from repo maintenance executions
            List<TenantCalendarEvent> repoResult = collectFromFinishedRepoMaintenanceExecution(fromDate, toDate, maxAgendaCount, searchText);
            if (!repoResult.isEmpty()) {
                allResult.addAll(repoResult);
            }


            if (allResult.size() >= maxAgendaCount) {
                return allResult;
            }
            // 3, collect from self backup executions
            List<TenantCalendarEvent> selfBackupResult = collectFinishedSelfBackupExecution(fromDate, toDate, maxAgendaCount, searchText);
            if (!selfBackupResult.isEmpty()) {
                allResult.addAll(selfBackupResult);
            }

            return allResult;
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Turns the rows from getListFinishedByTenantAvailable for JOB into events with their stored
     * start, end, target vid and sub vid, skipping job types the current user cannot view. Those
     * rows arrive already limited, windowed and sorted, so the permission check can leave fewer
     * than maxAgendaCount events.
     */
    private List<TenantCalendarEvent> collectFromFinishedJobExecutions(DateTime fromDate, DateTime toDate,
                                                                       int maxAgendaCount, String searchText) throws TenantAgendaManagementException {
        List<TenantCalendarEvent> result = new ArrayList<>();
        List<TenantAgenda> tenantActivities = getListFinishedByTenantAvailable(TenantAgenda.TYPE.JOB, searchText,
                maxAgendaCount, fromDate, toDate);
        tenantActivities.stream()
                .limit(maxAgendaCount)
                .filter(t -> (t.getFinishedExecutionStarted().isAfter(fromDate) && t.getFinishedExecutionStarted().isBefore(toDate)) ||
                        (t.getFinishedExecutionEnd().isAfter(fromDate) && t.getFinishedExecutionEnd().isBefore(toDate)))
                .sorted(Comparator.comparing(t -> t.getFinishedExecutionStarted()))
                .collect(Collectors.toList());

        for (TenantAgenda agenda : tenantActivities) {
            // The stored execution type and state are enum ordinals, so they stay valid only while
            // the order of the Job.TYPE and JobExecution.STATE constants is unchanged.
            if (!JobSecurityCheckService.hasViewByType(Job.TYPE.values()[agenda.getFinishedExecutionType()])) {
                continue;
            }
            TenantCalendarEvent calendarEvent = new TenantCalendarEvent();
            // The colour comes from the execution state, and the end is the stored end, so
            // hasActualEndDate is true.
            calendarEvent.setTenant(gr.reattach(agenda.getTenant())).setType(CalendarEvent.TYPE.JOB)
                .setTitle(agenda.getFinishedExecutionTitle())
                .setColorId(jobCalendarService.getColorId(JobExecution.STATE.values()[agenda.getFinishedExecutionState()]))
                .setTargetVid(agenda.getFinishedExecutionTargetVid()).setTargetSubVid(agenda.getFinishedExecutionTargetSubVid())
                .setStartDate(agenda.getFinishedExecutionStarted()).setEndDate(agenda.getFinishedExecutionEnd())
                .setHasActualEndDate(true);

            result.add(calendarEvent);

        }
        return result;
    }

    /**
     * Turns finished repository maintenance rows into events without a permission check. The title
     * comes from the row name and maintenance type rather than a stored execution title. Type and
     * state are read back as ordinals of MaintenanceExecution.TYPE and MaintenanceExecution.STATE,
     * so the order of those enums must not change.
     */
    public List<TenantCalendarEvent> collectFromFinishedRepoMaintenanceExecution(DateTime fromDate, DateTime toDate,
                                                                                 int maxAgendaCount, String searchText) throws TenantAgendaManagementException {
        List<TenantCalendarEvent> result = new ArrayList<>();
        List<TenantAgenda> tenantAgendaList = getListFinishedByTenantAvailable(TenantAgenda.TYPE.REPO_MAINTENANCE, searchText,
                maxAgendaCount, fromDate, toDate);
        for (TenantAgenda agenda : tenantAgendaList) {

            TenantCalendarEvent calendarEvent = new TenantCalendarEvent();
            MaintenanceExecution.TYPE type = MaintenanceExecution.TYPE.values()[agenda.getFinishedExecutionType()];
            calendarEvent.setTenant(gr.reattach(agenda.getTenant()))
                .setType(repositoryMaintenanceCalendarService.getCalendarEventType(type))
                .setTitle(repositoryMaintenanceCalendarService.getCalendarEventTitle(agenda.getName(), type))
                .setColorId(repositoryMaintenanceCalendarService.getColorId(MaintenanceExecution.STATE.values()[agenda.getFinishedExecutionState()]))
                .setTargetVid(agenda.getFinishedExecutionTargetVid()).setTargetSubVid(agenda.getFinishedExecutionTargetSubVid())
                .setStartDate(agenda.getFinishedExecutionStarted()).setEndDate(agenda.getFinishedExecutionEnd())
                .setHasActualEndDate(true);
            result.add(calendarEvent);
        }

        return result;
    }

    /**
     * Turns finished self backup rows into events titled with the stored execution title and
     * coloured by the state ordinal, read through SelfBackupExecution.STATE; no sub vid is set.
     */
    public List<TenantCalendarEvent> collectFinishedSelfBackupExecution(DateTime fromDate, DateTime toDate,
                                                                        int maxAgendaCount, String searchText) throws TenantAgendaManagementException {
        List<TenantCalendarEvent> result = new ArrayList<>();
        List<TenantAgenda> tenantActivities = getListFinishedByTenantAvailable(TenantAgenda.TYPE.SELF_BACKUP, searchText,
                maxAgendaCount, fromDate, toDate);
        for (TenantAgenda agenda: tenantActivities) {
            TenantCalendarEvent calendarEvent = new TenantCalendarEvent();
            calendarEvent.setTenant(gr.reattach(agenda.getTenant())).setType(CalendarEvent.TYPE.SELF_BACKUP)
                .setTitle(agenda.getFinishedExecutionTitle())
                .setColorId(selfBackupCalendarService.getColorID(SelfBackupExecution.STATE.values()[agenda.getFinishedExecutionState()]))
                .setTargetVid(agenda.getFinishedExecutionTargetVid())
                .setStartDate(agenda.getFinishedExecutionStarted()).setEndDate(agenda.getFinishedExecutionEnd())
                .setHasActualEndDate(true);
            result.add(calendarEvent);
        }
        return result;
    }

    /**
     * Delegates one deletion batch to the integration; runRemoveTenantAgendaListUntilDoneByTenant
     * treats a result of zero or less as nothing left to delete.
     */
    public int removeTenantAgendasInBatches(Long tenantId, int maxDelCount) throws TenantAgendaManagementException {
        return getDatabaseIntegration().removeTenantAgendasInBatches(tenantId, maxDelCount);
    }

    /**
     * Delegates to the integration, which removeNotExist also uses to trim a tenant down to its
     * row limit, and returns the integration's count.
     */
    public int removeOldestTenantAgendasWithLimit(Long tenantId, int limit) throws TenantAgendaManagementException {
       return getDatabaseIntegration().removeOldestTenantAgendasWithLimit(tenantId, limit);
    }


    /**
     * Deletes a tenant's rows in batches of MAX_DELETE_ROWS_PER_RUN until a batch removes nothing
     * or the round counter passes MAX_DELETE_ROUNDS, so the loop stays bounded even if rows keep
     * appearing. Returns the sum of the batches the loop has counted.
     */
    public int runRemoveTenantAgendaListUntilDoneByTenant(Long tenantId) throws TenantAgendaManagementException {
        int total = 0;
        int rounds = 0;
        while (true) {
            int deletedInThisRun = removeTenantAgendasInBatches(tenantId, MultitenancyConstants.MAX_DELETE_ROWS_PER_RUN);
            if (deletedInThisRun <= 0 || rounds > MultitenancyConstants.MAX_DELETE_ROUNDS) {
                break;
            }
            rounds++;
            total += deletedInThisRun;
        }
        return total;
    }

    /**
     * Returns how many blank rows are still needed to reach MAX_ROWS_PRE_CREATE, counting every
     * row in the table with or without a tenant. With a limit of 500, for example, 0 rows gives
     * 500, 200 rows gives 300, and 500 or more gives 0.
     */
    public int countRowPreCreate() {
        int totalExist = gr.getInstanceCount(TenantAgenda.class);
        return (totalExist == 0) ? MultitenancyConstants.MAX_ROWS_PRE_CREATE : ((totalExist > 0 && totalExist < MultitenancyConstants.MAX_ROWS_PRE_CREATE) ? MultitenancyConstants.MAX_ROWS_PRE_CREATE - totalExist : 0);
    }

    /**
     * Inserts the missing blank rows inside gr.write, on the current session's JDBC connection.
     * Rows are saved one by one and the session is flushed and cleared every
     * MAX_ROWS_BATCH_SIZE_PRE_CREATE rows, so saved entities do not pile up in it. Everything is
     * then committed once, and the count and elapsed time are logged. Does nothing when no rows
     * are needed.
     */
    public void prepareEmptyData() throws Exception {
        int prepareCount = countRowPreCreate();
        if (prepareCount > 0) {
            gr.write(() -> {
                Session session = sessionFactory.getCurrentSession();
                Connection connection = HibernateUtils.getConnection(session);
                // Auto commit is turned off so that the single commit below commits all inserted
                // rows together.
                connection.setAutoCommit(false);
                try {
                    DateTime start = DateTime.now();
                    // Counting from 1 makes the modulo hit after each full batch. With a batch
                    // size of 50, flushes follow rows 50, 100 and so on, and the flush after the
                    // loop covers any remainder.
                    for (int i = 1; i <= prepareCount; i++) {
                        TenantAgenda agenda = new TenantAgenda();
                        session.save(agenda);
                        if (i % MultitenancyConstants.MAX_ROWS_BATCH_SIZE_PRE_CREATE == 0) {
                            session.flush();
                            session.clear();
                        }
                    }
                    session.flush();
                    session.clear();
                    connection.commit();
                    alerter.info(MessageFormat.format("Pre-create tenant agenda: {0} item(s) are inserted. Spent time: {1}",
                        prepareCount, RenderingUtils.prettySeconds(start, DateTime.now())));
                } catch (SQLException e) {
                    // Only a SQLException triggers the rollback here, and it is rethrown so the
                    // failure still reaches the caller.
                    connection.rollback();
                    throw e;
                }

            });
        }
    }

    /**
     * Counts only rows that have a tenant, so rows without one are not included in the total.
     */
    public int getTotalTenantAgendas() throws TenantAgendaManagementException {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NOT_NULL));
            return gr.getInstanceCount(TenantAgenda.class, Filter.create().setCriteria(cris));
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    public DateTime getLatestUpdated(Long tenantId, TenantAgenda.TYPE type, TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE repoMaintenanceType)
        throws TenantAgendaManagementException {
        return getDatabaseIntegration().getLatestUpdated(tenantId, type, repoMaintenanceType);
    }

    public DateTime getLatestFinishedExecutionStarted(Long tenantId, TenantAgenda.TYPE type) throws TenantAgendaManagementException {
        return getDatabaseIntegration().getLatestFinishedExecutionStarted(tenantId, type);
    }

    /**
     * Deletes a tenant's stored job and repository maintenance rows that the given list no longer
     * contains, then trims the tenant to limit rows by removing its oldest. Returns the combined
     * count of both removals. Self backup and auto update rows are not compared against the list.
     * An empty list removes every job and repository maintenance row of the tenant by type.
     */
    public int removeNotExist(Long tenantId, List<TenantAgendaDeletableInfo> agendaList, int limit)
        throws TenantAgendaManagementException {
        int totalUpdate = 0;

        // ids of stored agendas that are not running and no longer present in the given list
        List<Long> idList = new ArrayList<>();
        if (!agendaList.isEmpty()) {
            filterNonMatchingByRepo(idList, tenantId, agendaList);
            filterNonMatchingByJob(idList, tenantId, agendaList);
            if (idList.size() > 0) {
                int removeCnt = getDatabaseIntegration().removeTenantAgendasByIdList(tenantId, idList);
                totalUpdate += removeCnt;
            }
        } else {
            List<Integer> types = new ArrayList<>();
            // Types are passed as enum ordinals.
            types.add(TenantAgenda.TYPE.JOB.ordinal());
            types.add(TenantAgenda.TYPE.REPO_MAINTENANCE.ordinal());
            int removeCnt = getDatabaseIntegration().removeTenantAgendasByTypes(tenantId, types);
            totalUpdate += removeCnt;
        }

        // trim the tenant's rows down to the limit
        int totalCount = gr.getInstanceCount(TenantAgenda.class, Restriction.withAlias("tenant"), "tenant.id", tenantId);
        if (totalCount > limit) {
            int removed = getDatabaseIntegration().removeOldestTenantAgendasWithLimit(tenantId, totalCount - limit);
            totalUpdate += removed;
        }

        return totalUpdate;
    }

    /**
     * Trims the whole table, across tenants and including rows without a tenant, to
     * TENANT_DATA_COLLECT_AGENDA_LIMIT by removing the rows with the lowest ids. Returns the
     * number it set out to remove, computed from the count rather than reported by the removal.
     */
    public int runRemoveOldestTenantAgendaList() {
        int totalCount = gr.getInstanceCount(TenantAgenda.class);
        int removeCount = 0;
        int limit = CommonConstants.TENANT_DATA_COLLECT_AGENDA_LIMIT;
        if (totalCount > 0 && totalCount > limit) {
            removeCount = totalCount - limit;
            List<TenantAgenda> tenantAgendaList = gr.getMultipleByAttribute(TenantAgenda.class,
                Restriction.asc("id").max(removeCount));

            // Up to 1000 rows go in one call; more are removed in slices of 1000, so 2,500 rows go
            // as 1,000, 1,000 and 500.
            if (removeCount <= 1000) {
                gr.remove(tenantAgendaList);
            } else {
                // limit items in 1 batch to remove
                int batchSize = 1000;
                while (!tenantAgendaList.isEmpty()) {
                    int endIndex = Math.min(batchSize, tenantAgendaList.size());
                    List<TenantAgenda> tenantAgendaDel = tenantAgendaList.subList(0, endIndex);
                    gr.remove(tenantAgendaDel);
                    // Clearing the subList view removes those rows from the backing list, so the
                    // next pass takes the next slice and the loop ends once the list is empty. The
                    // list returned by the resolver must support removal.
                    tenantAgendaList.subList(0, endIndex).clear();
                }
            }
        }
        return removeCount;
    }

    /**
     * Adds to idList the ids of the tenant's non-running repository maintenance rows that the
     * given list no longer contains. Scheduled rows are compared by vid and maintenance type,
     * finished rows by execution id. Each matching info must have a non-null vid, since groupingBy
     * rejects null keys.
     */
    private void filterNonMatchingByRepo(List<Long> idList, Long tenantId, List<TenantAgendaDeletableInfo> agendaList) {
        // ===================
        // *** For repo maintenance scheduled ***
        List<TenantAgenda> tenantAgendaList = getListTenantAgenda(
            tenantId, TenantAgenda.TYPE.REPO_MAINTENANCE, false, false);
        if (!tenantAgendaList.isEmpty()) {
            // collect the stored items that are missing from the given list
            Map<String, Set<TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE>> typeMap = agendaList.stream()
                .filter(info -> info.getType() == TenantAgenda.TYPE.REPO_MAINTENANCE && info.getIdItemExecution() == null)
                .collect(Collectors.groupingBy(TenantAgendaDeletableInfo::getVid,
                    Collectors.mapping(TenantAgendaDeletableInfo::getRepoMaintenanceType, Collectors.toSet())));

            // With no scheduled repository infos in the list, every stored scheduled row is
            // marked. Otherwise, given a map of v1 to SELF_HEAL, stored rows v1 VERIFICATION and
            // v2 SELF_HEAL are marked while v1 SELF_HEAL is kept.
            if (typeMap.isEmpty()) {
                tenantAgendaList.forEach(agenda -> idList.add(agenda.getId()));
            } else {
                tenantAgendaList.stream()
                    .filter(agenda -> !typeMap.containsKey(agenda.getVid())
                        || !typeMap.get(agenda.getVid()).contains(agenda.getSchRepoMaintenanceType()))
                    .forEach(agenda -> idList.add(agenda.getId()));
            }
        }

        // ===================
        // *** For repo maintenance finished ***
        List<TenantAgenda> tenantAgendaListFinished = getListTenantAgenda(tenantId,
            TenantAgenda.TYPE.REPO_MAINTENANCE, true, false);
        if (!tenantAgendaListFinished.isEmpty()) {
            List<Long> finishedIdList = agendaList.stream()
                .filter(info -> info.getType() == TenantAgenda.TYPE.REPO_MAINTENANCE
                    && info.getIdItemExecution() != null)
                .map(TenantAgendaDeletableInfo::getIdItemExecution)
                .collect(Collectors.toList());

            // With no finished repository infos, every stored finished row is marked; otherwise a
            // row stays only if its execution id appears among the given ids, compared with
            // Long.equals.
            if (finishedIdList.isEmpty()) {
                tenantAgendaListFinished.forEach(agenda -> idList.add(agenda.getId()));
            } else {
                tenantAgendaListFinished.stream()
                    .filter(agenda -> !finishedIdList.contains(agenda.getIdItemExecution()))
                    .forEach(agenda -> idList.add(agenda.getId()));
            }
        }
    }

    /**
     * Adds to idList the ids of the tenant's non-running job rows that the given list no longer
     * contains. Scheduled rows are compared by vid and job schedule id, finished rows by execution
     * id. For example, a map of v1 to {7} marks stored v1 schedule 8 and v2 schedule 7 while
     * keeping v1 schedule 7.
     */
    private void filterNonMatchingByJob(List<Long> idList, Long tenantId, List<TenantAgendaDeletableInfo> agendaList) {
        // =================
        // *** For job scheduled ***
        List<TenantAgenda> tenantAgendaList = getListTenantAgenda(
            tenantId, TenantAgenda.TYPE.JOB, false, false);
        if (!tenantAgendaList.isEmpty()) {
            // collect the stored items that are missing from the given list
            Map<String, Set<Long>> jobScheduleMap = agendaList.stream()
                .filter(info -> info.getType() == TenantAgenda.TYPE.JOB && info.getIdItemExecution() == null)
                .collect(Collectors.groupingBy(TenantAgendaDeletableInfo::getVid,
                    Collectors.mapping(TenantAgendaDeletableInfo::getJobSchId, Collectors.toSet())));

            if (jobScheduleMap.isEmpty()) {
                tenantAgendaList.forEach(agenda -> idList.add(agenda.getId()));
            } else {
                tenantAgendaList.stream()
                    .filter(agenda -> !jobScheduleMap.containsKey(agenda.getVid())
                        || !jobScheduleMap.get(agenda.getVid()).contains(agenda.getJobSchId()))
                    .forEach(agenda -> idList.add(agenda.getId()));
            }
        }

        // ==================
        // *** For job finished ***
        List<TenantAgenda> tenantAgendaListFinished = getListTenantAgenda(tenantId,
            TenantAgenda.TYPE.JOB, true, false);
        if (!tenantAgendaListFinished.isEmpty()) {
            List<Long> finishedIdList = agendaList.stream()
                .filter(info -> info.getType() == TenantAgenda.TYPE.JOB
                    && info.getIdItemExecution() != null)
                .map(TenantAgendaDeletableInfo::getIdItemExecution)
                .collect(Collectors.toList());

            // As for repository maintenance, when the list has no finished job infos, every stored
            // finished job row is marked.
            if (finishedIdList.isEmpty()) {
                tenantAgendaListFinished.forEach(agenda -> idList.add(agenda.getId()));
            } else {
                tenantAgendaListFinished.stream()
                    .filter(agenda -> !finishedIdList.contains(agenda.getIdItemExecution()))
                    .forEach(agenda -> idList.add(agenda.getId()));
            }
        }
    }

    /**
     * Counts every row of the tenant by uuid, scheduled and finished, running or not; failures are
     * wrapped.
     */
    public int getTotalTenantAgendasByTenant(String tid) throws TenantAgendaManagementException {
        try {
            return gr.getInstanceCount(TenantAgenda.class, Restriction.withAlias("tenant"), "tenant.uuid", tid);
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Running true counts only rows flagged true; false counts rows flagged false or null, as in
     * getExist.
     */
    public int countTenantAgendas(String tid, boolean isRunning) throws TenantAgendaManagementException {
        try {
            return gr.getInstanceCount(TenantAgenda.class, Restriction.withAlias("tenant"),
                "tenant.uuid", tid, "running", isRunning ? true : CollectionUtils.set(false, null));
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Loads a tenant's rows of one type, either finished rows with an execution id set or
     * scheduled rows with it null. With running false, the OR criterion lets a null running flag
     * count as not running, so rows never marked are included. With running true, only rows
     * flagged true are returned.
     */
    private List<TenantAgenda> getListTenantAgenda(Long tenantId, TenantAgenda.TYPE type, boolean isCollectFinish, boolean running) {
        List<FilterCriterion> cris = new ArrayList<>();
        cris.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NOT_NULL));
        cris.add(FilterCriterion.create("tenant.id", FilterCriterion.TYPE.EQ, tenantId));
        cris.add(FilterCriterion.create("type", FilterCriterion.TYPE.EQ, type));
        if (isCollectFinish) {
            cris.add(FilterCriterion.create("idItemExecution", FilterCriterion.TYPE.NOT_NULL));
        } else {
            cris.add(FilterCriterion.create("idItemExecution", FilterCriterion.TYPE.NULL));
        }
        if (running) {
            cris.add(FilterCriterion.create("running", FilterCriterion.TYPE.EQ, true));
        } else {
            FilterCriterion criterionForNotRunning = new FilterCriterion()
                .setType(FilterCriterion.TYPE.OR).setCriteria(FilterCriterion.create("running", FilterCriterion.TYPE.EQ, false),
                FilterCriterion.create("running", FilterCriterion.TYPE.NULL));
            cris.add(criterionForNotRunning);
        }
        return gr.getList(TenantAgenda.class, Filter.create(cris)).getList();
    }

    /**
     * Delegates deletion of the given row ids for the tenant to the integration and returns its
     * count.
     */
    public int removeTenantAgendasByIdList(Long tenantId, List<Long> idList) throws TenantAgendaManagementException {
        return getDatabaseIntegration().removeTenantAgendasByIdList(tenantId, idList);
    }
}
