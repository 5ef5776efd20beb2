/*
 * Tells the auto-update scheduler when the daily self-backup collides with a planned update.
 * handleAutoUpdateConflict reads the self-backup options and parses their schedule string into a
 * Schedule anchored at the last scheduled run attempt. It asks ScheduleCalculationService whether
 * that schedule conflicts with the update target over minutesSpent minutes, using the system's
 * first day of week. On a conflict it passes a skip event to the callback.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.event.ProductUpdateSkipScheduledRefreshEvent;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reports a skip event when the scheduled self-backup falls within the product update. Self-backup
 * runs only outside multitenancy mode, so nothing is reported there.
 */
@Component
public class SelfBackupScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

    @Autowired
    private SelfBackupService selfBackupService;

    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Override
    public void handleAutoUpdateConflict(Schedule target, int minutesSpent, HandleScheduleConflictCallback callback) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        SelfBackupOptions selfBackupOptions = selfBackupService.getSelfBackupOptions();
        Schedule selfBackupSchedule = selfBackupOptions == null ? null : ScheduleUtils.fromDailyScheduleString(selfBackupOptions.getSchedule());
        // Returns without reporting when there are no options, the string yields no schedule, or
        // getOn() is zero or less.
        if (selfBackupSchedule == null || selfBackupSchedule.getOn() <= 0) {
            return;
        }
        selfBackupSchedule.setReferenceTime(selfBackupOptions.getLastScheduledRunAttempt());

        // The resolver's value is converted to the schedule enum that the conflict check takes.
        ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
        if (scheduleCalculationService.hasScheduleConflicts(target, selfBackupSchedule, minutesSpent, fdow)) {
            // The callback is called at most once per invocation, with the self-backup action name
            // as the event's text.
            callback.handle(new ProductUpdateSkipScheduledRefreshEvent(Lang.get("autoupdate.scheduled.selfbackup.action.name")));
        }
    }
}
