/*
 * Drives a tenant through enable, after-enable, disable, after-disable, removal and after-removal
 * by calling each lifecycle service of a fixed plan that is built once after injection. The
 * logging service and the tenant database are brought up before the enable and removal plans run
 * and shut down after the disable plan, so they bracket the plan services. Disable walks the
 * enable order backwards, removal walks it forwards, and remote tenants get separate plans, which
 * init leaves empty. When enable or disable fails partway, the services already handled are
 * returned to their earlier state in reverse order and the cause is rethrown wrapped in
 * MultitenancyServiceException. The after-phase methods for enable and disable only report
 * failures through the alerter.
 */
package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.home.pql.core.ProductQualifiedLeadService;
import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.database.DatabaseControlService;
import com.company.product.services.multitenancy.database.DatabaseControlServiceException;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.savepoint.core.SavepointEventHandlingService;
import com.company.product.services.support.core.SupportEventHandlingService;
import com.company.product.services.timecounter.core.TimeCounterEventHandlingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Centralized class for runtime actions on tenant initialization.
 * This class defines the enable/disable/removal plans.
 * <p>
 * Lifecycle listeners are called in the order of the plans; the disable plan is the enable plan in reverse order.
 * If a plan fails midway, the services already processed are rolled back.
 * </p>
 */
@Service
public class TenantInitializationService {

    /**
     * Opens and closes the per-tenant database around the plans, is skipped for remote tenants,
     * and on master-tenant startup also sets up the session factory.
     */
    @Autowired
    private DatabaseControlService databaseControlService;

    /**
     * Receives the failures that are reported instead of rethrown, as in rollback steps, cleanup
     * steps and the after-phase methods.
     */
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /**
     * Kept out of every plan: it is enabled before and disabled after the plan services. Like the
     * other TenantLifecycleAware fields without a qualifier, it is matched by field name because
     * many beans share this type, so renaming a field can change or break which bean is injected.
     */
    @Autowired
    private TenantLifecycleAware loggingServiceImpl;

    @Autowired
    private TenantLifecycleAware ephemeralDataServiceImpl;

    @Autowired
    private TenantLifecycleAware maintenanceService;

    @Autowired
    private TenantLifecycleAware backupRepositoryEventHandlingService;

    @Autowired
    private TenantLifecycleAware hypervisorDiscoveryPeriodicUpdateService;

    @Autowired
    private TenantLifecycleAware jobEventHandlingService;

    @Autowired
    private TenantLifecycleAware licensingEventHandlingService;

    @Autowired
    private TenantLifecycleAware licensedUnitsManagementService;

    @Autowired
    private TenantLifecycleAware brandingResolver;

    @Autowired
    private TenantLifecycleAware brandingService;

    @Autowired
    private TenantLifecycleAware messageNotificationSettingsResolver;

    @Autowired
    private TenantLifecycleAware systemFormatsResolver;

    @Autowired
    private TenantLifecycleAware transporterLoadManagerService;

    @Autowired
    private TenantLifecycleAware lockServiceImpl;

    @Autowired
    private TenantLifecycleAware reportingEventHandlingService;

    @Autowired
    private TenantLifecycleAware scheduleServiceImpl;

    @Autowired
    private TenantLifecycleAware callHomeDialogService;

    @Autowired
    private TenantLifecycleAware requestThrottlingService;

    @Autowired
    private TenantLifecycleAware authenticationServiceDefaults;

    @Autowired
    private TenantLifecycleAware backupServiceDefaults;

    @Autowired
    private TenantLifecycleAware brandingServiceDefaults;

    @Autowired
    private TenantLifecycleAware transporterEventHandlingService;

    @Autowired
    private TenantLifecycleAware eventMaintenanceService;

    @Autowired
    private TenantLifecycleAware messageNotificationServiceEventHandlingService;

    @Autowired
    private TenantLifecycleAware itemRecoveryResolverService;

    @Autowired
    private TenantLifecycleAware itemRecoveryService;

    @Autowired
    private TenantLifecycleAware licensingServiceDefaults;

    @Autowired
    private TenantLifecycleAware tenantStatsUpdater;

    @Autowired
    private TenantLifecycleAware multitenancyFencingService;

    @Autowired
    private TenantLifecycleAware periodicBundleUploadService;

    @Autowired
    private TenantLifecycleAware volatileObjectService;

    @Autowired
    private TenantLifecycleAware tenantDefaultsService;

    /**
     * Picked by the qualifier rather than by field name; it is first in the enable plan and
     * therefore last in the disable plan.
     */
    @Autowired
    @Qualifier("SettingsService")
    private TenantLifecycleAware settingsService;

    @Autowired
    private TenantLifecycleAware settingsEventHandlingService;

    @Autowired
    private TenantLifecycleAware taskExecutorServiceImpl;

    @Autowired
    private TenantLifecycleAware configurationInfoServiceDefaults;

    @Autowired
    private TenantLifecycleAware vmwareDiscoveryService;

    @Autowired
    private TenantLifecycleAware transporterAccessMonitorService;

    @Autowired
    private TenantLifecycleAware activityEventHandlingService;

    @Autowired
    private TenantLifecycleAware globalSettingsService;

    @Autowired
    private TenantLifecycleAware selfBackupEventHandlingService;

    @Autowired
    private TenantLifecycleAware selfBackupExecutionEventHandlingService;

    @Autowired
    private TenantLifecycleAware liveChatEventHandlingService;

    @Autowired
    private TenantLifecycleAware bandwidthAllocationService;

    @Autowired
    private TenantLifecycleAware bandwidthThrottlingEventHandlingService;

    @Autowired
    private TenantLifecycleAware activeDirectoryEventHandlingService;

    @Autowired
    private TenantLifecycleAware removeDeleteUsersGroupsEventHandlingService;

    @Autowired
    private TenantLifecycleAware sslCertificateEventHandlingService;

    @Autowired
    private TenantLifecycleAware callHomeEventService;

    @Autowired
    private TenantLifecycleAware autoUpdateEventHandlingService;

    @Autowired
    private TenantLifecycleAware tapeEventHandlingService;

    @Autowired
    private TenantLifecycleAware dataCollectorEventHandlingService;

    @Autowired
    private TenantLifecycleAware registrationEventHandlingService;

    @Autowired
    private TenantLifecycleAware usersRolesEventHandlingService;

    @Autowired
    private TenantLifecycleAware mspEventHandlingService;

    @Autowired
    private TenantLifecycleAware standaloneEventHandlingService;

    /**
     * Declared with its own service type rather than TenantLifecycleAware, yet placed in the plans
     * and called through the lifecycle methods like the rest; the same holds for the savepoint,
     * time counter and support services.
     */
    @Autowired
    private ProductQualifiedLeadService productQualifiedLeadService;

    @Autowired
    private TenantLifecycleAware monitoringEventHandlingService;

    @Autowired
    private TenantLifecycleAware externalDatabaseEventHandlingService;

    @Autowired
    private SavepointEventHandlingService savepointEventHandlingService;

    @Autowired
    private TimeCounterEventHandlingService timeCounterEventHandlingService;

    @Autowired
    private TenantLifecycleAware productUsageEventHandlingService;

    @Autowired
    private TenantLifecycleAware hypervisorDiscoveryService;

    @Autowired
    private TenantLifecycleAware expertLocalizationEventHandlingService;

    @Autowired
    private SupportEventHandlingService supportEventHandlingService;

    @Autowired
    private TenantLifecycleAware fileIndexingEventHandlingService;

    @Autowired
    private TenantLifecycleAware alertTemplateEventHandlingService;

    @Autowired
    private TenantLifecycleAware monitoringReportEventHandlingService;

    @Autowired
    private TenantLifecycleAware alertMailQueueService;

    @Autowired
    private TenantLifecycleAware mtDataCollectEventHandlingService;

    @Autowired
    private TenantLifecycleAware activeDirectConnectEventHandlingService;

    /**
     * Enable order for local tenants and the source of the disable and removal plans, so adding a
     * service here adds it to all three.
     */
    private List<TenantLifecycleAware> enablePlan;

    /**
     * Same order as enablePlan, so removal calls start with the settings services.
     */
    private List<TenantLifecycleAware> removalPlan;

    /**
     * The enable plan reversed, so each service disables only after every service that enabled
     * after it has disabled.
     */
    private List<TenantLifecycleAware> disablePlan;

    /**
     * init leaves all three remote plans empty, so a remote run calls no plan service and only the
     * logging service takes part.
     */
    private List<TenantLifecycleAware> enableRemoteTenantPlan;

    private List<TenantLifecycleAware> disableRemoteTenantPlan;

    private List<TenantLifecycleAware> removalRemoteTenantPlan;

    /**
     * Runs once after Spring has injected every field, so the lists hold the injected beans; the
     * plans are assigned nowhere else.
     */
    @PostConstruct
    private void init() {
        // Position here is the enable order and, reversed, the disable order, so moving an entry
        // changes both at once.
        enablePlan = CollectionUtils.arl(settingsService,
                                         globalSettingsService,
                                         taskExecutorServiceImpl,
                                         scheduleServiceImpl,
                                         configurationInfoServiceDefaults,
                                         authenticationServiceDefaults,
                                         lockServiceImpl,
                                         ephemeralDataServiceImpl,
                                         requestThrottlingService,
                                         brandingServiceDefaults,
                                         brandingResolver,
                                         brandingService,
                                         tenantDefaultsService,
                                         messageNotificationSettingsResolver,
                                         systemFormatsResolver,
                                         licensedUnitsManagementService,
                                         licensingServiceDefaults,
                                         licensingEventHandlingService,
                                         transporterAccessMonitorService,
                                         transporterLoadManagerService,
                                         transporterEventHandlingService,
                                         backupServiceDefaults,
                                         backupRepositoryEventHandlingService,
                                         tapeEventHandlingService,
                                         hypervisorDiscoveryPeriodicUpdateService,
                                         vmwareDiscoveryService,
                                         callHomeDialogService,
                                         periodicBundleUploadService,
                                         maintenanceService,
                                         reportingEventHandlingService,
                                         volatileObjectService,
                                         itemRecoveryResolverService,
                                         itemRecoveryService,
                                         jobEventHandlingService,
                                         eventMaintenanceService,
                                         messageNotificationServiceEventHandlingService,
                                         tenantStatsUpdater,
                                         multitenancyFencingService,
                                         activityEventHandlingService,
                                         selfBackupEventHandlingService,
                                         selfBackupExecutionEventHandlingService,
                                         liveChatEventHandlingService,
                                         bandwidthAllocationService,
                                         bandwidthThrottlingEventHandlingService,
                                         sslCertificateEventHandlingService,
                                         callHomeEventService,
                                         autoUpdateEventHandlingService,
                                         activeDirectoryEventHandlingService,
                                         removeDeleteUsersGroupsEventHandlingService,
                                         dataCollectorEventHandlingService,
                                         registrationEventHandlingService,
                                         usersRolesEventHandlingService,
                                         mspEventHandlingService,
                                         standaloneEventHandlingService,
                                         productQualifiedLeadService,
                                         monitoringEventHandlingService,
                                         externalDatabaseEventHandlingService,
                                         savepointEventHandlingService,
                                         timeCounterEventHandlingService,
                                         productUsageEventHandlingService,
                                         hypervisorDiscoveryService,
                                         expertLocalizationEventHandlingService,
                                         supportEventHandlingService,
                                         fileIndexingEventHandlingService,
                                         alertTemplateEventHandlingService,
                                         monitoringReportEventHandlingService,
                                         alertMailQueueService,
                                         settingsEventHandlingService,
                                         mtDataCollectEventHandlingService,
                                         activeDirectConnectEventHandlingService);

        // A separate copy, so reversing the disable plan below leaves this order intact.
        removalPlan = new ArrayList<>(enablePlan);

        // Copied before reversing so enablePlan itself keeps its order.
        disablePlan = new ArrayList<>(enablePlan);
        Collections.reverse(disablePlan);

        enableRemoteTenantPlan = new ArrayList<>();
        disableRemoteTenantPlan = new ArrayList<>();
        // Copies the empty remote enable plan, so this list is empty as well.
        removalRemoteTenantPlan = new ArrayList<>(enableRemoteTenantPlan);
    }

    /**
     * @param tid           the tenant id
     * @param tenantName    the tenant name
     * @param remote        set to true if the tenant is a remote tenant for MSP; will prevent all the local database
     *                      calls and will prevent distributed/shared services
     * @param lai           license allocation info; must be passed if needed
     * @param reason        reason of the action
     * @throws MultitenancyServiceException
     */
    public void runEnable(String tid,
                          String tenantName,
                          boolean remote,
                          @N LicenseAllocationInfo lai,
                          STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        // For the master tenant the logging service is not enabled here and not disabled during
        // rollback, but at startup the session factory is set up.
        final boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);

        // One request object is shared by every call in this run, including the rollback calls.
        TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);
        // Preparation phase in a fixed order (logging, then session factory, then tenant
        // database); a failure here stops before any plan service runs.
        try {
            if (!isMasterTenant) {
                loggingServiceImpl.tenantEnable(request);
            }

            if (isMasterTenant && request.isStartup()) {
                // turn on the session factory before the services requiring master database access run
                databaseControlService.setupSessionFactoryByDialect();
            }

            if (!remote) {
                databaseControlService.enableDatabaseIfExists(tid);
            }
        }
        catch (Throwable t) {
            // Undoes the logging step before wrapping; a failure of this undo is only alerted, so
            // the original cause is the one rethrown.
            try {
                loggingServiceImpl.tenantDisable(request);
            }
            catch (Throwable t1) {
                alerter.error(t1);
            }
            throw new MultitenancyServiceException(t);
        }

        // A remote tenant gets the empty remote plan, leaving plan and processed both at size
        // zero, so no rollback follows.
        List<TenantLifecycleAware> plan = getEnablePlan(remote);
        List<TenantLifecycleAware> processed = new ArrayList<>(plan.size());
        try {
            // processed records only services whose tenantEnable returned normally, so the service
            // that threw is not itself rolled back.
            for (TenantLifecycleAware service : plan) {
                service.tenantEnable(request);
                processed.add(service);
            }
        }
        catch (Throwable t) {
            // The wrapped exception is created here, but the rollback in finally completes before
            // it reaches the caller.
            throw new MultitenancyServiceException(t);
        }
        finally {
            // A size mismatch means the loop stopped early. For plan [A, B, C] with C throwing,
            // processed is [A, B], reversed to [B, A], so B disables, then A, and then B and A get
            // tenantAfterDisable in that order.
            if (plan.size() != processed.size()) {
                Collections.reverse(processed);
                // Each rollback call has its own try so one failing service does not stop the
                // others; failures go to the alerter.
                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantDisable(request);
                    }
                    catch (Exception e) {
                        alerter.error(e);
                    }
                }
                // After-disable starts only once every processed service has disabled, matching
                // the normal disable then after-disable sequence.
                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantAfterDisable(request);
                    }
                    catch (Exception e) {
                        alerter.error(e);
                    }
                }

                // Database and logging are shut down after the services, reversing the preparation
                // order.
                if (!remote) {
                    try {
                        databaseControlService.closeDatabase(tid);
                    }
                    catch (DatabaseControlServiceException e) {
                        alerter.error(e);
                    }
                }

                // Matches the preparation step, which skipped the logging service for the master
                // tenant.
                if (!isMasterTenant) {
                    try {
                        loggingServiceImpl.tenantDisable(request);
                    }
                    catch (Throwable t1) {
                        alerter.error(t1);
                    }
                }
            }
        }
    }

    /**
     * Second enable phase, called on its own after runEnable: logging first, then the plan in
     * enable order. Any failure is alerted and ends the loop, leaving later services without
     * tenantAfterEnable; nothing is thrown or rolled back.
     */
    public void runAfterEnable(String tid,
                               String tenantName,
                               boolean remote,
                               @N LicenseAllocationInfo lai,
                               STATE_CHANGE_REASON reason) {
        MultitenancyInfoService.isMasterTenant(tid);

        TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);
        try {
            loggingServiceImpl.tenantAfterEnable(request);

            List<TenantLifecycleAware> plans = getEnablePlan(remote);
            for (TenantLifecycleAware service : plans) {
                service.tenantAfterEnable(request);
            }

        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * @param tid        the tenant id
     * @param tenantName the tenant name
     * @param remote     set to true if the tenant is a remote tenant for MSP; will prevent all the local database
     *                   calls and will prevent distributed/shared services
     * @param lai        license allocation info; must be passed if needed
     * @param reason     reason of the action
     * @throws MultitenancyServiceException
     */
    public void runDisable(String tid,
                           String tenantName,
                           boolean remote,
                           @N LicenseAllocationInfo lai,
                           STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        MultitenancyInfoService.isMasterTenant(tid);

        TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

        // The disable plan is the enable plan reversed, so the services enabled last go first.
        List<TenantLifecycleAware> plan = getDisablePlan(remote);
        List<TenantLifecycleAware> processed = new ArrayList<>(plan.size());
        // processed counts only the services whose tenantDisable returned normally.
        try {
            for (TenantLifecycleAware service : plan) {
                service.tenantDisable(request);
                processed.add(service);
            }
        }
        catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
        finally {
            // On a partial disable the processed services are reversed back to enable order,
            // re-enabled, then given tenantAfterEnable. For disable plan [C, B, A] with A
            // throwing, processed is [C, B], reversed to [B, C], so B re-enables before C.
            if (plan.size() != processed.size()) {
                Collections.reverse(processed);
                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantEnable(request);
                    }
                    catch (Exception e) {
                        alerter.error(e);
                    }
                }
                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantAfterEnable(request);
                    }
                    catch (Exception e) {
                        alerter.error(e);
                    }
                }
            }
        }

        // Reached only when the whole plan finished, because the catch rethrows; after a failure
        // the database and logging stay up for the re-enabled services.
        if (!remote) {
            try {
                databaseControlService.closeDatabase(tid);
            }
            catch (DatabaseControlServiceException e) {
                alerter.error(e);
            }
        }

        // Logging goes down last, and a failure here is only alerted, so the method still returns
        // normally.
        try {
            loggingServiceImpl.tenantDisable(request);
        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Plan services get tenantAfterDisable in disable order and logging comes last, the reverse of
     * runAfterEnable. The first failure is alerted and skips every later call, the logging one
     * included.
     */
    public void runAfterDisable(String tid,
                                String tenantName,
                                boolean remote,
                                LicenseAllocationInfo lai,
                                STATE_CHANGE_REASON reason) {
        TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

        try {
            List<TenantLifecycleAware> plan = getDisablePlan(remote);
            for (TenantLifecycleAware service : plan) {
                service.tenantAfterDisable(request);
            }

            loggingServiceImpl.tenantAfterDisable(request);
        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * @param tid       the tenant id
     * @param tenantName the tenant name
     * @param remote     set to true if the tenant is a remote tenant for MSP; will prevent all the local database
     *                   calls and will prevent distributed/shared services
     * @param destroy   passed on to the removal request
     */
    public void runRemoval(String tid, String tenantName, boolean remote, boolean destroy) throws MultitenancyServiceException {
        // The master tenant is refused before any state changes; the exception leaves this method
        // without being wrapped.
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);

        if (isMasterTenant) {
            throw new FeatureNotSupportedException("cannot remove master tenant");
        }

        // first enable the database, then run the removal plan.
        TenantRemoveLifecycleRequest request = new TenantRemoveLifecycleRequest(tid,
                                                tenantName,
                                                STATE_CHANGE_REASON.MANUAL,
                                                null,
                                                destroy);
        // Removal always uses reason MANUAL and no license info. A failure in this preparation is
        // wrapped with no cleanup, unlike runEnable, which undoes the logging step.
        try {
            loggingServiceImpl.tenantEnable(request);

            if (!remote) {
                databaseControlService.enableDatabaseIfExists(tid);
            }
        }
        catch (Exception e) {
            throw new MultitenancyServiceException(e);
        }

        try {
            // Removal runs in enable order with no rollback: services that already handled the
            // removal are not called again if a later one throws.
            List<TenantLifecycleAware> plan = getRemovalPlan(remote);
            for (TenantLifecycleAware service : plan) {
                service.tenantRemove(request);
            }

            // close the database once the removal plan is completed
            if (!remote) {
                databaseControlService.closeDatabase(tid);
            }

            // The logging removal follows the database close, so it is the final step of a
            // successful run.
            loggingServiceImpl.tenantRemove(request);
        }
        catch (Throwable t) {
            // Failure path: close the database and disable (not remove) logging, each alerted on
            // failure, then rethrow the cause wrapped. If the failure came from the close above,
            // closing is tried a second time here.
            if (!remote) {
                try {
                    databaseControlService.closeDatabase(tid);
                }
                catch (DatabaseControlServiceException e) {
                    alerter.error(e);
                }
            }

            try {
                loggingServiceImpl.tenantDisable(request);
            }
            catch (Throwable t1) {
                alerter.error(t1);
            }
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Unlike the other after-phase methods there is no try here, so a service failure reaches the
     * caller unwrapped and skips the remaining services and the logging after-remove call.
     */
    public void runAfterRemoval(String tid, String tenantName, boolean remote, boolean wasDestroyed) {
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);

        if (isMasterTenant) {
            throw new FeatureNotSupportedException("cannot remove master tenant");
        }

        // wasDestroyed fills the same request flag that destroy filled in runRemoval.
        TenantRemoveLifecycleRequest request = new TenantRemoveLifecycleRequest(tid,
                                                tenantName,
                                                STATE_CHANGE_REASON.MANUAL,
                                                null,
                                                wasDestroyed);
        // The removal plan is in enable order, so after-remove calls follow the same sequence as
        // the removal calls.
        List<TenantLifecycleAware> plan = getRemovalPlan(remote);
        for (TenantLifecycleAware service : plan) {
            service.tenantAfterRemove(request);
        }

        loggingServiceImpl.tenantAfterRemove(request);
    }


    /**
     * The plan getters return the shared lists themselves, not copies; callers only iterate, and
     * any change to a returned list would affect every later run.
     */
    private List<TenantLifecycleAware> getEnablePlan(boolean remoteTenant) {
        return remoteTenant ? enableRemoteTenantPlan : enablePlan;
    }

    private List<TenantLifecycleAware> getDisablePlan(boolean remoteTenant) {
        return remoteTenant ? disableRemoteTenantPlan : disablePlan;
    }

    private List<TenantLifecycleAware> getRemovalPlan(boolean remoteTenant) {
        return remoteTenant ? removalRemoteTenantPlan : removalPlan;
    }
}
