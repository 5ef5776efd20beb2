/*
 * Spring service that starts transporter maintenance when a tenant is enabled and reacts to
 * discovery, defaults and virtual machine events. During init it reads a one-shot setting that
 * lets the outdated-transporter check be skipped, then removes that setting. tenantEnable queues
 * one maintenance task, which updates the local address, runs discovery and, for the master
 * tenant, queues the onboard create and update tasks and the power-off task, then runs the
 * periodic discovery setup. Every enable also queues the scanning-state, expired-certificate and
 * debug-logging tasks. The onboard create, onboard update and address monitoring tasks each keep
 * their schedule UUID, so each can remove its own schedule once its operation returns true.
 */
package com.company.product.services.transporter.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.event.TransporterServiceDefaultsSatisfiedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.core.operation.DiscoverAllTransportersOperation;
import com.company.product.services.transporter.core.operation.ImportOnboardTransporterOperation;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.core.operation.SetupTransporterPeriodicDiscoveryOperation;
import com.company.product.services.transporter.core.operation.UpdateLocalTransporterAddressOperation;
import com.company.product.services.transporter.core.operation.UpdateOnboardTransporterOperation;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.OsUtils;

import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TransporterEventHandlingService implements TenantLifecycleAware {
    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private ImportOnboardTransporterOperation importOnboardTransporterOperation;

    @Autowired
    private UpdateOnboardTransporterOperation updateOnboardTransporterOperation;

    @Autowired
    private SetupTransporterPeriodicDiscoveryOperation setupTransporterPeriodicDiscoveryOperation;

    @Autowired
    private DiscoverAllTransportersOperation discoverAllTransportersOperation;

    @Autowired
    private UpdateLocalTransporterAddressOperation updateLocalTransporterAddressOperation;

    @Autowired
    private ManageTransporterPowerOperation manageTransporterPowerOperation;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Static, so it is shared by every instance of the class. It is set once in init and read by
     * the maintenance task for startup requests.
     */
    private static boolean isSkipUpgradeTransportersOnStart = false;

    /**
     * The setting is deleted in finally, so it takes effect for a single start only. If reading
     * the value throws, the removal still runs and the original exception then propagates. A
     * failure during removal is only reported, so init still finishes.
     */
    @PostConstruct
    private void init() {
        try {
            isSkipUpgradeTransportersOnStart = userdataSettingsService.getBooleanValue("transporter.skip.upgrade.on.start", false);
        } finally {
            try {
                userdataSettingsService.removeSettings("transporter.skip.upgrade.on.start");
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Listener registration and the deployJavaTransporter call happen only on a master-tenant
     * startup, and only when OsUtils.isNetGear() holds. The maintenance task is queued on every
     * enable, for any tenant and for any reason.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);

            if (OsUtils.isNetGear()) {
                transporterService.deployJavaTransporter();
            }
        }

        scheduleTransporterManagementOperations(request);
    }

    /**
     * Disable handling runs under the system account of the tenant being disabled, through
     * runAsSystemNoException.
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                transporterDiscoveryService.handleTenantDisable();
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }


    /**
     * Passes the event to every TransporterServiceIntegration that the locator returns. This
     * method does no filtering, so each integration decides whether the event concerns it.
     */
    @EventListener
    private void onDiscoveryFinish(DiscoveryItemUpdatedEvent event) {
        IntegrationHolder<TransporterServiceIntegration> integrations = integrationLocatorService.getIntegrations(TransporterServiceIntegration.class);
        for (TransporterServiceIntegration integration : integrations.getIntegrations()) {
            integration.handleDiscoveryItemUpdatedEvent(event);
        }
    }


    /**
     * Address monitoring starts only when the event reports an existing local transporter;
     * otherwise nothing is scheduled.
     */
    @EventListener
    private void onTransporterServiceDefaultsSatisfied(TransporterServiceDefaultsSatisfiedEvent event) {
        if (!event.isLocalTransporterExists()) {
            return;
        }

        scheduleOnboardTransporterAddressMonitoring();
    }

    /**
     * Finds the transporter host whose vmVid matches the event. With no match, nothing is changed
     * or saved. The name is always copied from the event. The host is set to the first address,
     * and when there are more, the first address on which checkVmAgentExistingOnHost succeeds
     * through the proxy transporter replaces it. For example, with addresses A and B and the agent
     * reachable only on B, the host becomes B. If no check succeeds it stays A, and a null or
     * empty list leaves the host unchanged. Any Throwable is rethrown wrapped in
     * TransporterServiceException.
     */
    @EventListener
    private void onVirtualMachineUpdatedEvent(VirtualMachineUpdatedEvent event) throws TransporterServiceException {
        try {
            TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, "vmVid", event.getVmVid());

            if (th != null) {
                th.setName(event.getVmName());
                List<String> ipAddresses = event.getIpAddresses();
                // Resolved once before the address checks, so every address is probed through the
                // same proxy.
                TransporterHost proxyTransporter = th.getProxyTransporterFromDeploymentInfo(gr);

                if (CollectionUtils.isNotNullAndNotEmpty(ipAddresses)) {
                    th.setHost(ipAddresses.get(0));

                    // With several addresses, prefer the one where the VM agent is reachable
                    if (ipAddresses.size() > 1) {
                        for (String ipAddress : ipAddresses) {
                            if (transporterService.checkVmAgentExistingOnHost(ipAddress, proxyTransporter)) {
                                th.setHost(ipAddress);
                                break;
                            }
                        }
                    }
                }

                gr.save(th);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * All steps run in a single queued task under the requesting tenant's system account, so
     * tenantEnable returns without waiting for them.
     */
    private void scheduleTransporterManagementOperations(TenantLifecycleRequest request) {
        String name = Lang.get("services.transporter.task.tenant.startup.maintenance");

        taskExecutorService.queue(name, BasicAccountInfo.createSystem(request.getTid()), factory -> {
            try {
                // A plain restart that is neither a product update nor an import gives runForAll
                // false, so discovery covers only transporters in intermediate statuses and
                // injects no key. An import gives runForAll true and inject true. A product update
                // alone gives full discovery without key injection.
                boolean isImport = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(request.getReason());
                boolean runForAll = VersionService.isProductUpdated() || isImport;

                // Runs before discovery, and its boolean result is ignored here, unlike in the
                // address monitoring task.
                updateLocalTransporterAddressOperation.run();
                DiscoverAllTransporterRequest discoverRequest = new DiscoverAllTransporterRequest()
                        .setDiscoverOnlyInIntermediateStatuses(!runForAll)
                        .setInjectKeyIfNotExist(isImport);
                discoverAllTransportersOperation.run(discoverRequest);

                // Only startup requests check for outdated transporters, and the one-shot setting
                // read in init can switch this check off.
                if (request.isStartup() && !isSkipUpgradeTransportersOnStart) {
                    transporterService.discoverOutdatedTransporters();
                }

                // These schedules are created only from the master tenant's enable, and each runs
                // under the master system account.
                if (request.isMasterTenant()) {
                    scheduleOnboardTransporterCreation();
                    scheduleOnboardTransporterUpdate();
                    scheduleTransportersAutoPowerOffForAllTenants();
                    setupTransporterPeriodicDiscoveryOperation.run();
                }

                // Queued through queueUnique on every tenant enable, each with a fresh schedule
                // UUID and the master system account.
                scheduleClearAllScanningStateOnVmAgent();
                scheduleShowAlarmForExpiredCert();
                scheduleDetectDisableDebugLogging();
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    /**
     * Runs every TRANSPORTER_AUTO_POWER_OFF_FREQUENCY minutes. It walks the enabled local tenants,
     * not the list that includes the master, checks each one again with isEnabled, and powers off
     * unused transporters under each tenant's system account.
     */
    private void scheduleTransportersAutoPowerOffForAllTenants() {
        String name = Lang.get("services.transporter.auto.power.off.checking");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, CommonConstants.TRANSPORTER_AUTO_POWER_OFF_FREQUENCY, null).beSilent(),
                (TaskClosure) factory -> {
                    for (String tid : multitenancyInfoService.getEnabledLocalTenants().keySet()) {
                        if (!MultitenancyInfoService.isEnabled(tid)) {
                            continue;
                        }

                        new RunAsClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                manageTransporterPowerOperation.powerOffUnusedTransporters();
                                return null;
                            }
                        }.runAsSystemNoException(tid);
                    }
                });
    }

    /**
     * Skipped with an info message when configurationInfoService reports an AWS EC2 install.
     * Otherwise it runs every 2 minutes and also starts at once through runNow. Its schedule is
     * removed when the import returns true, so a false result is retried two minutes later.
     */
    private void scheduleOnboardTransporterCreation() {
        if (configurationInfoService.isAwsEc2Install()) {
            alerter.l7info("services.transporter.default.skipping2");
            return;
        }

        String name = Lang.get("services.transporter.detecting.task.onboard.create");
        String scheduleUuid = UUID.randomUUID().toString();

        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.MINUTE, 2, null).beSilent().runNow(),
                (TaskClosure) factory -> {
                    if (importOnboardTransporterOperation.run()) {
                        taskExecutorService.removeTask(scheduleUuid);
                    }
                });
    }

    /**
     * Follows the same skip and self-removal pattern as the creation task, but retries every 30
     * seconds until the update returns true.
     */
    private void scheduleOnboardTransporterUpdate() {
        if (configurationInfoService.isAwsEc2Install()) {
            alerter.l7info("services.transporter.default.skipping2");
            return;
        }

        String name = Lang.get("services.transporter.detecting.task.onboard.update");
        String scheduleUuid = UUID.randomUUID().toString();

        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.SECOND, 30, null).beSilent().runNow(),
                (TaskClosure) factory -> {
                    if (updateOnboardTransporterOperation.run()) {
                        taskExecutorService.removeTask(scheduleUuid);
                    }
                });
    }

    /**
     * Checks every minute, with no immediate first run. A TransporterServiceException is reported
     * and retried on the next tick, and the schedule removes itself once the address update
     * returns true.
     */
    private void scheduleOnboardTransporterAddressMonitoring() {
        String name = Lang.get("services.transporter.task.onboard.ip.check");
        String scheduleUuid = UUID.randomUUID().toString();
        alerter.l7info("services.transporter.starting.ip.monitoring");

        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(),
                (TaskClosure) factory -> {
                    try {
                        if (updateLocalTransporterAddressOperation.run()) {
                            taskExecutorService.removeTask(scheduleUuid);
                        }
                    } catch (TransporterServiceException e) {
                        alerter.error(e);
                    }
                });
    }

    /**
     * Runs every 24 hours, starting at once through runNow, and never removes itself.
     */
    private void scheduleClearAllScanningStateOnVmAgent() {
        String name = Lang.get("services.transporter.clear.scanning.map.task");
        String scheduleUuid = UUID.randomUUID().toString();

        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.HOUR, 24, null).beSilent().runNow(),
                (TaskClosure) factory -> {
                    transporterService.clearAllScanningStateOnVmAgent();
                });
    }

    /**
     * Every 12 hours it runs the certificate alarm check for each enabled local tenant, the master
     * included. Tenants that fail isEnabled are skipped.
     */
    private void scheduleShowAlarmForExpiredCert() {
        String name = Lang.get("services.transporter.schedule.show.alarm.for.expired.certificate.task");
        String scheduleUuid = UUID.randomUUID().toString();

        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.HOUR, 12, null).beSilent(),
                (TaskClosure) factory -> {
                    for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
                        if (!MultitenancyInfoService.isEnabled(tid)) {
                            continue;
                        }

                        new RunAsClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                transporterService.showAlarmForExpiredCert();
                                return null;
                            }
                        }.runAsSystemNoException(tid);
                    }
                });
    }

    /**
     * Every 5 minutes it runs the debug-logging check for each enabled local tenant, the master
     * included, under that tenant's system account.
     */
    private void scheduleDetectDisableDebugLogging() {
        String name = Lang.get("services.transporter.schedule.detect.and.disable.debug.logging");

        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 5, null).beSilent(),
                (TaskClosure) factory -> {
                    for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
                        if (!MultitenancyInfoService.isEnabled(tid)) {
                            continue;
                        }

                        new RunAsClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                transporterService.checkAndDisableDebugLogging();
                                return null;
                            }
                        }.runAsSystemNoException(tid);
                    }
                });
    }
}
