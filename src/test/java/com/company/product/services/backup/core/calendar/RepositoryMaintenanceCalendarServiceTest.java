/*
 * Tests RepositoryMaintenanceCalendarService on plain objects. It covers which desired schedules
 * become planned maintenance, how long a planned run is estimated to last from past runs, and how
 * finished executions map to calendar colours and event types. The succeeded helper replaces the
 * service's repositoryMaintenanceExecutionService with an anonymous subclass, so the estimate is
 * computed only from the executions each test passes in.
 */
package com.company.product.services.backup.core.calendar;

import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RepositoryMaintenanceCalendarServiceTest {

    private final RepositoryMaintenanceCalendarService service = new RepositoryMaintenanceCalendarService();

    /**
     * Each schedule repeats every given number of hours, and its id carries that count so
     * schedules can be told apart.
     */
    private static Schedule everyHours(int hours) {
        return Schedule.createPeriodical("s-" + hours, "maintenance", ScheduleConstants.EveryType.HOUR, hours, null);
    }

    private static MaintenanceExecution ran(DateTime started, DateTime finished) {
        return new MaintenanceExecution().setState(MaintenanceExecution.STATE.SUCCEEDED).setStarted(started).setFinished(finished);
    }

    private void succeeded(MaintenanceExecution... executions) {
        service.repositoryMaintenanceExecutionService = new RepositoryMaintenanceExecutionService() {
            @Override
            public List<MaintenanceExecution> getSucceededExecutions(int maxResults) {
                // Returns at most maxResults of the given executions, in the given order, copied
                // into an ArrayList so the result can be modified, unlike the List.of view.
                return new ArrayList<>(List.of(executions).subList(0, Math.min(maxResults, executions.length)));
            }
        };
    }

    @Test
    void onlyEnabledMaintenanceWithADesiredScheduleIsPlanned() {
        BackupRepositoryMaintenanceInfo info = new BackupRepositoryMaintenanceInfo()
                .setSelfHeal(true).setSelfHealScheduleDesired(everyHours(6))
                .setUseVerificationSchedule(false).setVerificationScheduleDesired(everyHours(12))
                .setUseConsolidationSchedule(true).setConsolidationScheduleDesired(everyHours(24));
        BackupRepository repo = new BackupRepository().setMaintenanceInfo(info);

        Map<MaintenanceExecution.TYPE, Schedule> schedules = service.getSchedulesFromRepository(repo);
        // Self-heal needs only a desired schedule, but verification and consolidation also need
        // their use flag. Verification is off here, so only self-heal and consolidation, which
        // appears under SPACE_RECLAIM, are planned.
        assertEquals(Set.of(MaintenanceExecution.TYPE.SELF_HEAL, MaintenanceExecution.TYPE.SPACE_RECLAIM), schedules.keySet());
        assertEquals(24, schedules.get(MaintenanceExecution.TYPE.SPACE_RECLAIM).getEvery());

        // Clearing the self-heal schedule drops self-heal even though selfHeal stays true, and
        // turning the verification flag on adds its 12-hour schedule.
        info.setSelfHealScheduleDesired(null).setUseVerificationSchedule(true);
        assertEquals(Set.of(MaintenanceExecution.TYPE.BACKUP_VERIFICATION, MaintenanceExecution.TYPE.SPACE_RECLAIM),
                service.getSchedulesFromRepository(repo).keySet());
    }

    @Test
    void aPlannedRunLastsAsLongAsTheRecentRunsBeforeTheOldestOneFetched() throws Exception {
        DateTime t = new DateTime(2024, 3, 1, 0, 0);
        succeeded(ran(t, t.plusHours(1)), ran(t, t.plusHours(3)), ran(t, t.plusHours(10)));
        // Durations of 1 h, 3 h and 10 h give 2 h: the mean of the first two, with the last,
        // oldest fetched run left out.
        assertEquals(2 * 3600_000L, service.getEstimateMillis());

        succeeded(ran(t, t.plusHours(2)), ran(t, null), ran(t, t.plusHours(10)));
        // The run without a finish time adds nothing but still counts, so 2 h over two entries
        // gives the expected 1 h.
        assertEquals(3600_000L, service.getEstimateMillis());

        succeeded(ran(t, t.plusHours(5)));
        // A single run leaves no earlier runs to average, and the estimate is 1 h rather than its
        // own 5 h.
        assertEquals(3600_000L, service.getEstimateMillis());
    }

    @Test
    void aFinishedExecutionIsColouredByItsOutcomeAndShownAsItsMaintenanceKind() {
        assertEquals(CalendarEvent.COLOR_ID.SUCCEEDED, service.getColorId(MaintenanceExecution.STATE.SUCCEEDED));
        assertEquals(CalendarEvent.COLOR_ID.FAILED, service.getColorId(MaintenanceExecution.STATE.FAILED));
        assertEquals(CalendarEvent.COLOR_ID.STOPPED, service.getColorId(MaintenanceExecution.STATE.STOPPED));
        // A running execution has no final outcome, so asking for its colour throws
        // FeatureNotSupportedException.
        assertThrows(FeatureNotSupportedException.class, () -> service.getColorId(MaintenanceExecution.STATE.RUNNING));

        assertEquals(CalendarEvent.TYPE.BR_SELF_HEAL, service.getCalendarEventType(MaintenanceExecution.TYPE.SELF_HEAL));
        assertEquals(CalendarEvent.TYPE.BR_SPACE_RECLAIM, service.getCalendarEventType(MaintenanceExecution.TYPE.SPACE_RECLAIM));
        assertEquals(CalendarEvent.TYPE.BR_BACKUP_VERIFICATION, service.getCalendarEventType(MaintenanceExecution.TYPE.BACKUP_VERIFICATION));
    }
}
