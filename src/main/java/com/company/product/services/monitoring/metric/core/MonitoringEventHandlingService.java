/*
 * Starts, stops and cleans up monitoring through every registered MonitoringServiceIntegration,
 * driven by tenant lifecycle hooks and by new-license events. Enabling a tenant queues a start
 * task that runs under that tenant's system account. For the master tenant it also queues one
 * periodic cleanup task, and that task visits each enabled local tenant in turn. A newly installed
 * license re-runs the license check: if allowed, monitoring starts when nothing is running; if
 * denied, operations stop and monitored items are deleted. Disabling or removing a tenant stops
 * its operations, and canUseMonitoring is the shared licence gate.
 */
package com.company.product.services.monitoring.metric.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegrationException;
import com.company.product.services.monitoring.metric.core.operation.MonitoringOperationManageService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MonitoringEventHandlingService implements TenantLifecycleAware {

    /**
     * Every step reports failures to this alerter instead of throwing them; on master startup this
     * instance is also registered as its listener.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;
    @Autowired
    protected MonitoringOperationManageService monitoringOperationManageService;

    /**
     * Fixed id of the periodic cleanup schedule; applyLicenseAttributes removes the task by this
     * same id before requeuing it, so both uses must stay equal.
     */
    private static final String CLEANUP_DATA_SCHEDULE_UUID = "402897817AAE644B017AAE644BA30000";

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Listener registration happens only for the master tenant during startup; other tenants
        // and later enables skip it.
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
        }

        // Runs for every enabled tenant, master included, so each tenant gets its own start task.
        scheduleMonitoringOperations(request.getTid());
    }

    /**
     * Receives the tenant id from the event and hands it on, so the license re-check runs as that
     * tenant's system account.
     */
    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        applyLicenseAttributes(event.getTenantIdentifier());
    }

    private void scheduleMonitoringOperations(String tid) {
        // The start itself runs later on the task executor; a failure to queue is only reported,
        // so tenant enabling still completes.
        try {
            taskExecutorService.queue(
                    Lang.get("monitoring.services.data.collection.initialization"),
                    BasicAccountInfo.createSystem(tid), factory -> startMonitoring());

            // The cleanup task already loops over all enabled local tenants, so it is queued only
            // from the master tenant.
            if (MultitenancyInfoService.isMasterTenant(tid)) {
                scheduleCleanupDataTask();
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    private void scheduleCleanupDataTask() {
        String cleanupTaskName = Lang.get("monitoring.service.data.collection.cleanup");
        // Queued under the master system account as a silent schedule repeating every 5 minutes,
        // identified by CLEANUP_DATA_SCHEDULE_UUID.
        taskExecutorService.queueUnique(cleanupTaskName,
                BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(
                                CLEANUP_DATA_SCHEDULE_UUID, cleanupTaskName,
                                ScheduleConstants.EveryType.MINUTE, 5, null)
                        .beSilent(),
                (TaskClosure) factory -> cleanupData());
    }

    private void applyLicenseAttributes(String tid) {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                try {
                    // Evaluated once so the start/stop branch and the cleanup rescheduling below
                    // act on the same answer.
                    boolean canUse = canUseMonitoring();

                    if (canUse) {
                        // Skips the start while operations are running, so a license reinstalled
                        // during active monitoring does not start it again.
                        if (!monitoringOperationManageService.hasRunningOperations()) {
                            startMonitoring();
                        }
                    } else {
                        // When denied, running operations are stopped first and then each
                        // integration drops all of its monitored items.
                        monitoringOperationManageService.stopAll();

                        IntegrationHolder<MonitoringServiceIntegration> dataCollectorIntegration =
                                integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class);
                        for (MonitoringServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
                            integration.deleteAllMonitoredItems();
                        }
                    }

                    // The cleanup task is always removed first and requeued only when allowed: for
                    // example, an expired license whose grace period has ended leaves no cleanup
                    // task.
                    if (MultitenancyInfoService.isMasterTenant(tid)) {
                        taskExecutorService.removeTask(CLEANUP_DATA_SCHEDULE_UUID);

                        if (canUse) {
                            scheduleCleanupDataTask();
                        }
                    }
                } catch (Exception e) {
                    alerter.error(e);
                }
                return null;
            }
        }.runAsSystemNoException(tid);
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Disable and remove both only stop operations; monitored items in the integrations are
        // left as they are.
        stopAll(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        stopAll(request.getTid());
    }

    /**
     * The license is checked again here because this runs later as a queued task; when monitoring
     * is not allowed it returns without contacting any integration.
     */
    private void startMonitoring() {
        try {
            if (!canUseMonitoring()) {
                return;
            }

            IntegrationHolder<MonitoringServiceIntegration> dataCollectorIntegration =
                    integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class);
            for (MonitoringServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
                integration.startMonitoring();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void cleanupData() {
        // Each tenant from the map is checked again with the static isEnabled and skipped if that
        // check fails.
        Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
        for (String tid : enabledTenants.keySet()) {
            if (!MultitenancyInfoService.isEnabled(tid)) {
                continue;
            }

            // Each tenant has its own try block, so one tenant's failure is reported and cleanup
            // continues with the next tenant.
            try {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws MonitoringServiceIntegrationException {
                        IntegrationHolder<MonitoringServiceIntegration> dataCollectorIntegration =
                                integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class);
                        for (MonitoringServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
                            integration.cleanupData();
                        }
                        return null;
                    }
                }.runAsSystem(tid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void stopAll(String tid) {
        // Stops the operations in the tenant's system context, the same context in which they were
        // started.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                monitoringOperationManageService.stopAll();
                return null;
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * True only when the license grants MONITORING_CAN_CREATE and is not both expired and past its
     * grace period; for example, an expired license still in grace keeps monitoring usable.
     */
    private boolean canUseMonitoring() {
        return licensingService.canDo(LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, false) &&
                !(licensingService.isExpiredLicense() && licensingService.isGracePeriodModeEnded());
    }
}
