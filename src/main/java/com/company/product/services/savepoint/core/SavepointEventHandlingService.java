/*
 * Sets up per-tenant periodic savepoint cleanup and forwards system events to SavepointService.
 * When a normal tenant is enabled, it runs as the system account of that tenant and queues two
 * unique, silent periodical schedules. One removes expired savepoints every 45 minutes; the other
 * removes non-destroyed savepoints every 60 minutes. Each schedule uses the system default
 * timezone, or the detected one when that default is automatic detection. init registers this
 * instance with the alerter's listeners. The @EventListener methods then pass auto-update
 * completion and system time changes to the matching SavepointService method.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.savepoint.core.operations.KillNonDestroyedSavepointsOperation;
import com.company.product.services.timecounter.core.event.SystemTimeChangeAcceptedEvent;
import com.company.product.services.timecounter.core.event.SystemTimeChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service that handles intial adding and removal of the savepoints internal
 * events
 */
@Service
public class SavepointEventHandlingService implements TenantLifecycleAware {
    
    /**
     * Holds the periodical cleanup schedules that are queued per tenant.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    
    @Autowired
    private SavepointService savepointService;
    
    @Autowired
    private KillExpiredSavepointService killExpiredSavepointService;
    
    @Autowired
    private KillNonDestroyedSavepointsOperation killNonDestroyedSavepointsOperation;

    @Autowired
    private TimezoneManagementService timezoneManagementService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

	/**
	 * Only used in init, to register this instance's event listeners.
	 */
	@Autowired
	@Qualifier ("AlerterBackup")
	private Alerter alerter;

    /**
     * Minute counts passed to createPeriodical with EveryType.MINUTE; for example, 45 gives a run
     * every 45 minutes.
     */
    private final static int AUTOMATIC_EXPIRED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES = 45;
    private final static int AUTOMATIC_NON_DESTROYED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES = 60;

	@PostConstruct
	private void init() {
		this.alerter.addListenersForInstance (this);
	}

    
    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        // Only normal tenants get schedules; for any other tenant the method does nothing.
        if (request.isNormalTenant()) {
            // Both schedules are queued as the system account of the enabled tenant, expired
            // removal first.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    scheduleRemovalExpiredSavepoints (request.getTid());
                    scheduleRemovalNonDestroyedSavepoints (request.getTid());
                    return null;
                }
            }.runAsSystemNoException (request.getTid());
        }
    }
    
    /**
     * Schedule an automatic removal of the expired savepoints
     */
    private void scheduleRemovalExpiredSavepoints (String tid) {
        // The tenant id is passed as a message argument, so the schedule name given to queueUnique
        // is built per tenant.
        String scheduleName = Lang.get ("services.savepoint.removal.expired.savepoints.schedule.name", tid);
        SystemFormatsInfo systemFormats = this.systemFormatsResolver.getSystemFormatsInfo();
        String defaultTimezone = systemFormats.getDefaultTimezone();
        // The comparison ignores case; in that mode the timezone is detected on each call, not
        // taken from the stored setting.
        if ("AUTOMATIC_DETECTION".equalsIgnoreCase(defaultTimezone)) {
            defaultTimezone = this.timezoneManagementService.detectTimezone();
        }
        // queueUnique with the tenant's system account; beSilent marks the schedule as silent.
        this.taskExecutorService.queueUnique (scheduleName, BasicAccountInfo.createSystem(tid),
                Schedule.createPeriodical(scheduleName, ScheduleConstants.EveryType.MINUTE, AUTOMATIC_EXPIRED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES)
                .setTimezone(defaultTimezone).beSilent(),
                (TaskClosure) tf -> {
                    // Each run removes the expired savepoints of the tenant captured when the
                    // schedule was queued.
                    this.killExpiredSavepointService.killExpiredSavepoints (tid);
                });
    }
    
    /**
     * Schedule an automatic removal of the non destroyed savepoints
     */
    private void scheduleRemovalNonDestroyedSavepoints (String tid) {
        String scheduleName = Lang.get ("services.savepoint.removal.nondestroyed.savepoints.schedule.name");
        SystemFormatsInfo systemFormats = this.systemFormatsResolver.getSystemFormatsInfo();
        String defaultTimezone = systemFormats.getDefaultTimezone();
        if ("AUTOMATIC_DETECTION".equalsIgnoreCase(defaultTimezone)) {
            defaultTimezone = this.timezoneManagementService.detectTimezone();
        }
        this.taskExecutorService.queueUnique (scheduleName, BasicAccountInfo.createSystem(tid),
                Schedule.createPeriodical(scheduleName, ScheduleConstants.EveryType.MINUTE, AUTOMATIC_NON_DESTROYED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES)
                .setTimezone(defaultTimezone).beSilent(),
                (TaskClosure) tf -> {
                    // run() takes no tenant id; the task runs under the system account of the
                    // tenant that queued it.
                    this.killNonDestroyedSavepointsOperation.run();
                });
    }
    
    /**
     * handle of the AutoUpdateFinishedEvent event
     *
     * @param event
     *            AutoUpdate finished event
     */
    @EventListener
    private void onAutoUpdateFinished(AutoUpdateFinishedEvent event) {
        // After an auto-update finishes, savepoints are refreshed through the upgrade/import path.
        this.savepointService.updateAfterProductUpgradeOrImportFinish();
    }
    
    /**
     * Handle system time change event.
     */
    @EventListener
    private void onSystemTimeChanged(SystemTimeChangedEvent event) throws SavepointServiceException {
        // A SavepointServiceException from the service is not caught here.
        this.savepointService.onTimeSystemChanged();
    }
    
    /**
     * Handle accepted system time change by resuming savepoint retention.
     */ 
    @EventListener
    private void onSystemTimeChangeAccepted(SystemTimeChangeAcceptedEvent event) {
        // Retention resumes only once a time change has been accepted, not on the change event
        // itself.
        this.savepointService.resumeSavepointRetention();
    }
}
