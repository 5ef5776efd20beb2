/*
 * Watches the system clock through TimeCounterService. When the master tenant starts, it registers
 * its event listeners, resets the clock baseline and queues a periodic task that runs check every
 * minute. check marks a reported move in the setting and raises the warning event. The setting
 * listener raises the accepted event only when that setting goes from true to false. The service
 * shares no state of its own: the baseline lives in TimeCounterService and the flag in settings.
 */
package com.company.product.services.timecounter.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.timecounter.core.event.SystemTimeChangeAcceptedEvent;
import com.company.product.services.timecounter.core.event.SystemTimeChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Checks the system clock every minute (from the master tenant's startup): a move beyond the limit
 * is kept and told with {@link SystemTimeChangedEvent}; setting "system.time.changed" back to false
 * accepts it, which is told with {@link SystemTimeChangeAcceptedEvent}.
 */
@Service
public class TimeCounterEventHandlingService implements TenantLifecycleAware {

    /**
     * A fixed schedule id, so every startup queues the periodic check under the same id.
     */
    private static final String TASK_UUID = "7E3A9C1B5D2F4E6A8B0C2D4E6F8A0B1C";

    @Autowired
    private TimeCounterService timeCounterService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant's startup sets this up, so one check task runs for the whole
        // system.
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
            // The result is dropped: this call only moves the baseline to now, so the time between
            // the service's construction and startup is not reported as a move.
            timeCounterService.measureDifference();
            String name = "System time check";
            // Runs every 1 minute, with a silent schedule; the closure ignores its factory and
            // just calls check.
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(TASK_UUID, name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(),
                    (TaskClosure) factory -> check());
        }
    }

    void check() throws Exception {
        long difference = timeCounterService.measureDifference();
        // Non-zero only beyond the five-minute limit; for example, a clock set ahead by 10 minutes
        // between two checks gives about 600000 and takes this branch.
        if (difference != 0) {
            alerter.warn("The system time moved by {} ms", difference);
            // The setting is written before the event is raised, so any handler that reads
            // systemTimeChanged already sees true.
            timeCounterService.markChanged();
            // The event carries the signed difference: negative when the clock was set back.
            alerter.eventWarning(EventConstants.SOURCE.DEFAULT, new SystemTimeChangedEvent(difference));
        }
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Needs both the old true and the new false, so writing false over false raises nothing;
        // equalsIgnoreCase returns false for a null value, so a missing value never matches.
        if (event.is(TimeCounterService.SETTING) && "false".equalsIgnoreCase(event.getNewValue())
                && "true".equalsIgnoreCase(event.getOldValue())) {
            alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new SystemTimeChangeAcceptedEvent());
        }
    }
}
