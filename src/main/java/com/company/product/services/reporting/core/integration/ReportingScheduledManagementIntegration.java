/*
 * While a product update is being planned, checks each enabled tenant, master included, for
 * scheduled e-mail reports that the update would run into. For each tenant it switches into that
 * tenant's context and reads the report flags and schedule from its settings. It then asks
 * ScheduleCalculationService for conflicts, passing the update's target schedule, minutesSpent and
 * the system's first day of week. Each conflict goes to the caller's callback as one skip event,
 * so several tenants can yield several identical events.
 */
package com.company.product.services.reporting.core.integration;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.event.ProductUpdateSkipScheduledRefreshEvent;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reports a skip event for each tenant whose scheduled e-mail reports (overview, protection
 * coverage or failed item protection) fall within the product update. A tenant that sends none
 * of them, or has no schedule, is left out.
 */
@Component
public class ReportingScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Override
    public void handleAutoUpdateConflict(final Schedule target, final int minutesSpent, final HandleScheduleConflictCallback callback) {
        for (final String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            // One anonymous closure per tenant, so that the settings reads in getReportSchedule
            // see that tenant; runAsSystemNoException(tid) runs it.
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    // the tenant may have been disabled since the list was read
                    if (!MultitenancyInfoService.isEnabled(tid)) {
                        return;
                    }
                    Schedule reportSchedule = getReportSchedule();
                    if (reportSchedule == null) {
                        return;
                    }
                    // Converted to the enum type that the schedule calculation takes.
                    ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
                    if (scheduleCalculationService.hasScheduleConflicts(target, reportSchedule, minutesSpent, fdow)) {
                        // The event name is a localized label, and the same label is sent for
                        // every tenant in conflict.
                        callback.handle(new ProductUpdateSkipScheduledRefreshEvent(Lang.get("autoupdate.scheduled.email.report.action.name")));
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * The schedule of the current tenant's scheduled reports; null when no scheduled report is
     * sent or the schedule is off.
     */
    private Schedule getReportSchedule() throws SettingServiceException {
        // The indexes below assume the values come back in key order: 0 to 2 are the three send
        // flags and 3 is the schedule string.
        List<String> values = settingsService.getValues(
                SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS,
                SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS,
                SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORTS,
                SettingsConstants.SYSTEM_EMAIL_SCHEDULED_REPORT_SCHEDULE);
        // parseBoolean is true only for "true" in any letter case and false for null, so a missing
        // flag counts as off. For example, false, null and TRUE give anySent true.
        boolean anySent = Boolean.parseBoolean(values.get(0)) || Boolean.parseBoolean(values.get(1))
                || Boolean.parseBoolean(values.get(2));
        String scheduleStr = values.get(3);
        if (!anySent || scheduleStr == null || scheduleStr.isEmpty()) {
            return null;
        }
        Schedule schedule = ScheduleUtils.fromDailyScheduleString(scheduleStr);
        // A null parse result, or a schedule whose getOn() is zero or below, counts as no
        // schedule, so the caller skips the tenant.
        return schedule == null || schedule.getOn() <= 0 ? null : schedule;
    }
}
