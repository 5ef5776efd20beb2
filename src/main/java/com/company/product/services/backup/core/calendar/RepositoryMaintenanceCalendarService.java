/*
 * Builds calendar events for backup repository maintenance of three kinds: self-heal, space
 * reclaim and backup verification. Events come from three sources: executions running now,
 * executions finished within a date range, and future runs projected from each repository's
 * enabled maintenance schedules. All three paths share the helpers that map a maintenance type to
 * an event type and a localized title. Running events end at the current time and finished ones at
 * their recorded end with a state colour. Projected events get a length estimated from past
 * successful executions. Any failure, including FeatureNotSupportedException for an unmapped type
 * or state, reaches callers wrapped in RepoMaintenanceCalendarServiceException.
 */
package com.company.product.services.backup.core.calendar;

import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.execution.RepoMaintenanceExecutionServiceException;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RepositoryMaintenanceCalendarService {

    @Autowired
    GenericResolver gr;

    @Autowired
    ScheduleCalculationService scheduleCalculationService;

    @Autowired
    BackupRepositoryService backupRepositoryService;

    @Autowired
    RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * maxEventCount is handed to the execution service, which returns the running executions; the
     * result has one event per execution it returns.
     */
    public List<CalendarEvent> collectFromRunningRepoMaintenanceExecution(int maxEventCount)
            throws RepoMaintenanceCalendarServiceException {
        try {
            // Read once before the loop, so every running event in one call shares the same end
            // time.
            DateTime now = DatetimeUtils.getCurrentDatetime();

            // Get running repo maintenance executions
            List<MaintenanceExecution> maintenanceExecutions =
                    repositoryMaintenanceExecutionService.getRunningExecutions(maxEventCount);

            List<CalendarEvent> calendarEvents = new ArrayList<>(maintenanceExecutions.size());
            for (MaintenanceExecution maintenanceExecution : maintenanceExecutions) {
                BackupRepository backupRepository = gr
                        .reattach(maintenanceExecution.getRepository());

                // Running events carry no actual end yet, so the end date is the current time,
                // hasActualEndDate is false and the colour is the fixed running colour.
                CalendarEvent eventDto = new CalendarEvent()
                        .setType(getCalendarEventType(maintenanceExecution.getType()))
                        .setTitle(getCalendarEventTitle(
                                backupRepository.getNameDesired(), maintenanceExecution.getType()))
                        .setColorId(CalendarEvent.COLOR_ID.RUNNING)// fixed color id
                        .setTargetVid(InventoryTypeService.toVid(backupRepository))
                        .setTargetSubVid(InventoryTypeService.toVid(maintenanceExecution))
                        .setStartDate(maintenanceExecution.getStarted())
                        .setEndDate(now)// now is the end
                        .setHasActualEndDate(false);

                calendarEvents.add(eventDto);
            }

            return calendarEvents;
        } catch (Throwable t) {
            throw new RepoMaintenanceCalendarServiceException(t);
        }
    }

    /**
     * Finished executions in the range become events with their real start, finish and a state
     * colour; a state without a colour mapping throws and fails the whole call.
     */
    public List<CalendarEvent> collectFromFinishedRepoMaintenanceExecution(
                                                                           DateTime fromDate, DateTime toDate, int maxEventCount)
            throws RepoMaintenanceCalendarServiceException {
        try {
            List<MaintenanceExecution> maintenanceExecutions = repositoryMaintenanceExecutionService
                    .getFinishedExecutions(fromDate, toDate, maxEventCount);

            List<CalendarEvent> calendarEvents = new ArrayList<>(maintenanceExecutions.size());
            for (MaintenanceExecution maintenanceExecution : maintenanceExecutions) {
                BackupRepository backupRepository = gr
                        .reattach(maintenanceExecution.getRepository());

                CalendarEvent eventDto = new CalendarEvent()
                        .setType(getCalendarEventType(maintenanceExecution.getType()))
                        .setTitle(getCalendarEventTitle(
                                backupRepository.getNameDesired(), maintenanceExecution.getType()))
                        .setColorId(getColorId(maintenanceExecution.getState()))
                        .setTargetVid(InventoryTypeService.toVid(backupRepository))
                        .setTargetSubVid(InventoryTypeService.toVid(maintenanceExecution))
                        .setStartDate(maintenanceExecution.getStarted())
                        .setEndDate(maintenanceExecution.getFinished())
                        .setHasActualEndDate(true);

                calendarEvents.add(eventDto);
            }

            return calendarEvents;
        } catch (Throwable t) {
            throw new RepoMaintenanceCalendarServiceException(t);
        }
    }

    /**
     * Projects planned runs between fromDate and toDate for every repository and each of its
     * enabled maintenance schedules. maxEventCount is only checked before a repository starts, so
     * the result can exceed it: with a cap of 10 and a first repository giving 8 events, the
     * second still runs and adds all of its events.
     */
    public List<CalendarEvent> calculateFromSchedules(
                                                      DateTime fromDate, DateTime toDate, int maxEventCount)
            throws RepoMaintenanceCalendarServiceException {
        try {
            // Calculate from existing schedule
            List<CalendarEvent> calendarEvents = new ArrayList<>();

            List<BackupRepository> backupRepositories = gr.getAll(BackupRepository.class);
            // With no repositories the empty list is returned.
            if (backupRepositories.isEmpty()) {
                return calendarEvents;
            }

            for (BackupRepository backupRepository : backupRepositories) {

                // Get maintenance info and corresponding schedules
                Map<MaintenanceExecution.TYPE, Schedule> repoMaintenanceScheduleMap =
                        getSchedulesFromRepository(backupRepository);
                // Repositories without any enabled schedule add nothing and skip the cap check.
                if (repoMaintenanceScheduleMap.isEmpty()) {
                    continue;
                }

                if (calendarEvents.size() >= maxEventCount) {
                    // max quota reached, stop the operation
                    return calendarEvents;
                }

                String targetVid = InventoryTypeService.toVid(backupRepository);
                for (Map.Entry<MaintenanceExecution.TYPE, Schedule> mSchedule : repoMaintenanceScheduleMap.entrySet()) {
                    Schedule scheduleValue = mSchedule.getValue();
                    // classify by timezone
                    DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(scheduleValue.resolveTimezone()));
                    // run-dates adjust to time zone
                    List<DateTime> runDates = scheduleCalculationService.getRunDateTimes(
                            scheduleValue, fromDate.withZone(tz), toDate.withZone(tz),
                            DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class,
                                    systemFormatsResolver.getFirstDayOfWeek()));
                    // The same estimate is used for every projected event, but it is recomputed,
                    // with a query to the execution service, for each schedule entry.
                    long estimatedMillis = getEstimateMillis();
                    String eventTitle = getCalendarEventTitle(backupRepository.getNameDesired(),
                            mSchedule.getKey());
                    for (DateTime runDate : runDates) {
                        CalendarEvent eventDto = new CalendarEvent()
                                .setType(getCalendarEventType(mSchedule.getKey()))
                                .setTitle(eventTitle)
                                .setColorId(CalendarEvent.COLOR_ID.ENABLED)// fixed color Id
                                .setTargetVid(targetVid)
                                .setStartDate(runDate)
                                .setEndDate(runDate.plus(estimatedMillis))
                                .setHasActualEndDate(false);

                        calendarEvents.add(eventDto);
                    }
                }
            }

            return calendarEvents;
        } catch (Throwable t) {
            throw new RepoMaintenanceCalendarServiceException(t);
        }
    }

    /**
     * All three supported types fill the same title template with the repository name and a
     * localized maintenance name; any other type throws.
     */
    public String getCalendarEventTitle(String repositoryName, MaintenanceExecution.TYPE maintenanceType) {
        switch (maintenanceType) {
            case SELF_HEAL:
                return Lang.get(
                        "calendar.event.repository.maintenance.title",
                        repositoryName,
                        Lang.get("calendar.event.repository.maintenance.selfheal.name"));
            case SPACE_RECLAIM:
                return Lang.get(
                        "calendar.event.repository.maintenance.title",
                        repositoryName,
                        Lang.get("calendar.event.repository.maintenance.reclaim.name"));
            case BACKUP_VERIFICATION:
                return Lang.get(
                        "calendar.event.repository.maintenance.title",
                        repositoryName,
                        Lang.get("calendar.event.repository.maintenance.verification.name"));
            default:
                throw new FeatureNotSupportedException(
                        "Not supported type of repository maintenance execution");
        }
    }

    /**
     * Averages the durations of the succeeded executions the service returns for a request of 11,
     * leaving out the last one in the list, and returns one hour when fewer than two come back.
     * Example: durations of 10, 20 and 40 minutes give (10 + 20) / 2 = 15 minutes.
     */
    public long getEstimateMillis() throws RepoMaintenanceExecutionServiceException {
        long estimatedMillis = 3600000; // default 1 hrs in mills
        List<MaintenanceExecution> executions = repositoryMaintenanceExecutionService
                .getSucceededExecutions(11);
        if (executions.size() > 1) {
            long totalTime = 0;
            for (int i = 0; i < executions.size() - 1; ++i) {
                MaintenanceExecution execution = executions.get(i);
                // An entry missing its start or finish adds zero time but still counts in the
                // divisor, which lowers the average.
                if (execution.getFinished() != null && execution.getStarted() != null) {
                    totalTime += execution.getFinished().getMillis()
                            - execution.getStarted().getMillis();
                }
            }
            // Integer division over size − 1, which is exactly the number of entries the loop
            // visited.
            estimatedMillis = totalTime / (executions.size() - 1);
        }
        return estimatedMillis;
    }

    /**
     * Maps each maintenance type to its calendar event type; any other type throws.
     */
    public CalendarEvent.TYPE getCalendarEventType(MaintenanceExecution.TYPE maintenanceType) {
        switch (maintenanceType) {
            case SELF_HEAL:
                return CalendarEvent.TYPE.BR_SELF_HEAL;
            case SPACE_RECLAIM:
                return CalendarEvent.TYPE.BR_SPACE_RECLAIM;
            case BACKUP_VERIFICATION:
                return CalendarEvent.TYPE.BR_BACKUP_VERIFICATION;
            default:
                throw new FeatureNotSupportedException(
                        "Unsupported repository maintenance execution type");
        }
    }

    /**
     * Only the three terminal states have colours; any other state, such as a running one, throws.
     */
    public CalendarEvent.COLOR_ID getColorId(MaintenanceExecution.STATE state) {

        switch (state) {
            case SUCCEEDED:
                return CalendarEvent.COLOR_ID.SUCCEEDED;
            case FAILED:
                return CalendarEvent.COLOR_ID.FAILED;
            case STOPPED:
                return CalendarEvent.COLOR_ID.STOPPED;
            default:
                throw new FeatureNotSupportedException(
                        "Unsupported repository maintenance execution state");
        }
    }

    /**
     * Holds at most one schedule per maintenance type. A type is missing when its use flag is off
     * or when the flag is on but no desired schedule is set. The map is a HashMap, so the order of
     * a repository's events is not fixed by type.
     */
    public Map<MaintenanceExecution.TYPE, Schedule> getSchedulesFromRepository(BackupRepository backupRepository) {
        Map<MaintenanceExecution.TYPE, Schedule> schedules = new HashMap<>();

        BackupRepositoryMaintenanceInfo brMaintenanceInfo = backupRepository.getMaintenanceInfo();
        Schedule selfHealSchedule = !brMaintenanceInfo.getSelfHeal() ? null
                : brMaintenanceInfo.getSelfHealScheduleDesired();
        Schedule verificationSchedule = !brMaintenanceInfo.getUseVerificationSchedule() ? null
                : brMaintenanceInfo.getVerificationScheduleDesired();
        // The consolidation schedule is filed under SPACE_RECLAIM, so its events get the reclaim
        // title and type.
        Schedule consolidationSchedule = !brMaintenanceInfo.getUseConsolidationSchedule() ? null
                : brMaintenanceInfo.getConsolidationScheduleDesired();

        if (selfHealSchedule != null) {
            schedules.put(MaintenanceExecution.TYPE.SELF_HEAL, selfHealSchedule);
        }

        if (verificationSchedule != null) {
            schedules.put(MaintenanceExecution.TYPE.BACKUP_VERIFICATION, verificationSchedule);
        }

        if (consolidationSchedule != null) {
            schedules.put(MaintenanceExecution.TYPE.SPACE_RECLAIM, consolidationSchedule);
        }

        return schedules;
    }
}
