/*
 * Adapts the repository maintenance calendar and execution services to the calendar contract,
 * returning an empty list for a non-positive cap before delegating. Schedule calculation ignores
 * both the item vid and the schedules it is given, and computes occurrences only from the
 * repositories. The scheduled check walks every repository inside a read and answers true at the
 * first one with maintenance info and at least one schedule.
 */
package com.company.product.services.calendar.core.integration.repository;

import com.company.product.services.backup.core.calendar.RepositoryMaintenanceCalendarService;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The maintenance of the backup repositories in the calendar (self-healing, space reclaim and
 * backup verification): running and finished maintenance and the runs their schedules plan. The
 * repositories keep their own schedules, so the schedules of the item shown are not used.
 */
@Service("repoMaintenanceCalendarServiceIntegration")
public class RepoMaintenanceCalendarServiceIntegration implements CalendarServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private RepositoryMaintenanceCalendarService repositoryMaintenanceCalendarService;

    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws GenericServiceException {
        // A zero or negative cap returns an immutable empty list and never reaches the delegate.
        if (maxEventCount <= 0) {
            return Collections.emptyList();
        }
        return repositoryMaintenanceCalendarService.collectFromRunningRepoMaintenanceExecution(maxEventCount);
    }

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount)
            throws GenericServiceException {
        if (maxEventCount <= 0) {
            return Collections.emptyList();
        }
        return repositoryMaintenanceCalendarService.collectFromFinishedRepoMaintenanceExecution(fromDate, toDate, maxEventCount);
    }

    @Override
    public List<CalendarEvent> calculateFromSchedules(@N String currentTargetItemVid, List<Schedule> schedules, DateTime fromDate,
                                                      DateTime toDate, int maxEventCount) throws GenericServiceException {
        if (maxEventCount <= 0) {
            return Collections.emptyList();
        }
        // Both currentTargetItemVid and schedules are dropped; the delegate gets only the range
        // and the cap, so the result is the same for any item or schedule list passed.
        return repositoryMaintenanceCalendarService.calculateFromSchedules(fromDate, toDate, maxEventCount);
    }

    @Override
    public boolean hasFinishedTargetItemExecutions() throws GenericServiceException {
        // Runs from the epoch to now with a limit of 1, since one finished maintenance run is
        // enough to answer.
        return !repositoryMaintenanceExecutionService.getFinishedExecutions(new DateTime(0L), DatetimeUtils.getCurrentDatetime(), 1).isEmpty();
    }

    @Override
    public boolean hasScheduleItemsExecutions() {
        try {
            // One-slot holder filled inside the read, because the lambda cannot assign a local.
            List<Boolean> found = new ArrayList<>(1);
            gr.read(() -> {
                // Starts false, so having no repositories at all answers false.
                boolean scheduled = false;
                for (BackupRepository repository : gr.getAll(BackupRepository.class)) {
                    // The null check comes first, so getSchedulesFromRepository is only called for
                    // a repository that has maintenance info.
                    if (repository.getMaintenanceInfo() != null
                            && !repositoryMaintenanceCalendarService.getSchedulesFromRepository(repository).isEmpty()) {
                        scheduled = true;
                        // Stops at the first repository with schedules; the rest are not examined.
                        break;
                    }
                }
                found.add(scheduled);
            });
            return found.get(0);
        } catch (Exception e) {
            // Any failure of the read is reported as false, so a failed lookup and having no
            // scheduled maintenance look the same.
            return false;
        }
    }
}
