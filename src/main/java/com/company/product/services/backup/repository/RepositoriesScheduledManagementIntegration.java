/*
 * Answers the automatic update's question of whether its window collides with repository
 * maintenance. For each tenant id returned by getEnabledLocalTenantsWithMaster, it runs as that
 * tenant's system user, gathers the enabled maintenance schedules of the current tenant's
 * repositories through the resolver's readAndReturn, and asks the schedule calculator whether any
 * of them overlaps the update's target schedule for the given minutes. A tenant with a conflict
 * sends one skip event to the callback; a tenant without one sends nothing.
 */
package com.company.product.services.backup.repository;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.event.ProductUpdateSkipScheduledRefreshEvent;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * For each enabled tenant, checks whether a scheduled maintenance of a backup repository
 * (self-heal, consolidation, verification, detach) runs while the automatic update runs; when one
 * does, it reports a skip event.
 */
@Component
public class RepositoriesScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * minutesSpent goes to hasScheduleConflicts unchanged. The callback can be called once per
     * tenant, so three conflicting tenants give three events.
     */
    @Override
    public void handleAutoUpdateConflict(final Schedule target, final int minutesSpent, final HandleScheduleConflictCallback callback) {
        // Only the map's keys, the tenant ids, are used.
        for (final String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            // A new closure per tenant captures that iteration's tid; getMaintenanceSchedules
            // reads the current tenant's repositories, so it depends on running inside this
            // closure.
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    // the tenant may have been disabled since the list was read
                    if (!MultitenancyInfoService.isEnabled(tid)) {
                        return;
                    }
                    // Looked up once per tenant, before the schedule loop, and converted to the
                    // ScheduleConstants enum that hasScheduleConflicts takes.
                    ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
                    for (Schedule schedule : getMaintenanceSchedules()) {
                        // The first overlap ends this tenant's check after one event, so a tenant
                        // with five conflicting schedules still yields a single skip event.
                        if (scheduleCalculationService.hasScheduleConflicts(target, schedule, minutesSpent, fdow)) {
                            // The event carries only the localized action name, not which
                            // repository or schedule collided.
                            callback.handle(new ProductUpdateSkipScheduledRefreshEvent(Lang.get("autoupdate.scheduled.repositories.action.name")));
                            return;
                        }
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * The maintenance schedules in use of the current tenant's repositories.
     */
    private List<Schedule> getMaintenanceSchedules() throws Exception {
        // Collects the list inside gr.readAndReturn; the unchecked cast at the end depends on the
        // caller treating the result as List<Schedule>.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<Schedule> schedules = new ArrayList<>();
                // Walks every repository the resolver returns; one without maintenance info adds
                // nothing.
                for (BackupRepository br : gr.getAll(BackupRepository.class)) {
                    BackupRepositoryMaintenanceInfo mi = br.getMaintenanceInfo();
                    if (mi == null) {
                        continue;
                    }
                    // Each of the four actions adds its schedule on its own, so a repository with
                    // all four on adds four entries. Schedules shared between repositories are not
                    // removed as duplicates.
                    add(schedules, mi.getUseSelfHealSchedule(), mi.getSelfHealSchedule());
                    add(schedules, mi.getUseConsolidationSchedule(), mi.getConsolidationSchedule());
                    add(schedules, mi.getUseVerificationSchedule(), mi.getVerificationSchedule());
                    add(schedules, mi.getUseDetachSchedule(), mi.getDetachSchedule());
                }
                return (T) schedules;
            }
        });
    }

    /**
     * A null use flag counts as off, and an enabled action without a schedule is skipped rather
     * than added, so the list never holds null.
     */
    private static void add(List<Schedule> schedules, Boolean use, Schedule schedule) {
        if (Boolean.TRUE.equals(use) && schedule != null) {
            schedules.add(schedule);
        }
    }
}
