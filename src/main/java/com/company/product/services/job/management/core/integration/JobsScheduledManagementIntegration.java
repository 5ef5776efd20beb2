/*
 * For each tenant in the enabled local list, including the master, checks whether enabled jobs run
 * while the automatic update does and reports a skip event through the caller's callback. Each
 * tenant is checked in its own system run-as closure, so the callback can be called once per
 * conflicting tenant in one pass.
 */
package com.company.product.services.job.management.core.integration;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.event.ProductUpdateSkipScheduledRefreshEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.schedule.model.Schedule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * For each enabled tenant, checks whether an enabled job schedule runs while the automatic update
 * runs; when one does, it reports a skip event.
 */
@Component
public class JobsScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private JobService jobService;

    @Override
    public void handleAutoUpdateConflict(final Schedule target, final int minutesSpent, final HandleScheduleConflictCallback callback) {
        // The tenant list is read once, before any closure runs; target, minutesSpent and callback
        // are the same for every tenant, and only the tenant id changes.
        for (final String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    // the tenant may have been disabled since the list was read
                    if (!MultitenancyInfoService.isEnabled(tid)) {
                        return;
                    }
                    // The check takes no tenant id; the only per-tenant input is the tid passed to
                    // runAsSystemNoException, so its answer depends on that run-as context.
                    if (jobService.hasScheduleConflicts(target, minutesSpent)) {
                        callback.handle(new ProductUpdateSkipScheduledRefreshEvent(Lang.get("autoupdate.scheduled.jobs.action.name")));
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }
}
