/*
 * Checks each enabled local tenant for an overlap between a scheduled auto-update and that
 * tenant's scheduled support bundle sending, and reports each overlap through the caller's
 * callback. The tenant map is read once. Each tenant id is then handled in its own run-as-system
 * closure. Inside it, the enabled flag is re-read, the first day of week is resolved, the support
 * bundle schedule is fetched and compared with the target schedule. The callback can therefore
 * fire once per conflicting tenant within a single call.
 */
package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.home.event.core.event.ProductUpdateSkipScheduledSupportBundleEvent;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.support.core.operations.ScheduleSupportBundleSendingOperation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("eventBundleScheduledManagementIntegration")
public class SupportBundleScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private ScheduleSupportBundleSendingOperation scheduleSupportBundleSendingOperation;

    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * Only the keys of the tenant map are used; the TenantInfo values are never read.
     */
    @Override
    public void handleAutoUpdateConflict(final Schedule target, final int minutesSpent, final HandleScheduleConflictCallback callback) {
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
        for (final String tid : tenants.keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() {
                    // the tenant may have been disabled since the list was read
                    boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    if (!isStillEnabled) {
                        return;
                    }

                    // Resolved inside the closure, so it is read under the tenant id passed to
                    // runAsSystemNoException rather than the caller's context.
                    ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
                    Schedule supportBundleSchedule = scheduleSupportBundleSendingOperation.getSchedule();
                    // True when the target schedule, with minutesSpent and the week start taken
                    // into account, overlaps the support bundle schedule. Only then does the
                    // callback get a skip event, and it gets a new event for each tenant.
                    boolean runSimultaneously = scheduleCalculationService.hasScheduleConflicts(target, supportBundleSchedule, minutesSpent, fdow);
                    if (runSimultaneously) {
                        callback.handle(new ProductUpdateSkipScheduledSupportBundleEvent());
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }
}
