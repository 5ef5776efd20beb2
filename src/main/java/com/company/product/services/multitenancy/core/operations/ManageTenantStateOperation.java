/*
 * Enables and disables tenants and the master tenant, and runs the tenant start-up sequence. For
 * one tenant, the steps run in a fixed order: take an exclusive lock, set a transient status,
 * allocate licenses, flip the enabled flag, run the initialization hooks, then emit events and
 * refresh the tenant info in MultitenancyInfoService; on failure the enabled flag and licenses are
 * rolled back. Bulk operations funnel into the same single-tenant path, and a shared try-lock
 * makes a concurrent bulk call fail at once instead of waiting. Start-up runs on its own thread:
 * master tenant first, then each enabled tenant in turn, then queued orphan cleanup. The only
 * state shared across calls is the two lock fields and the static startupException.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.event.MasterTenantDisabledEvent;
import com.company.product.services.multitenancy.core.event.MasterTenantEnabledEvent;
import com.company.product.services.multitenancy.core.event.TenantDisabledEvent;
import com.company.product.services.multitenancy.core.event.TenantEnableDisableFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantEnabledEvent;
import com.company.product.services.multitenancy.core.event.TenantInitializationCompletedEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageTenantStateOperation extends AbstractTenantOperation {
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantInitializationService tenantInitializationService;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    /**
     * Monitor held by setMasterTenantState around its hooks and info update, so concurrent master
     * enable and disable calls cannot interleave their hook runs; the master event is emitted
     * after it is released.
     */
    private final Object MASTER_STATE_LOCK = new Object();

    /**
     * Taken only with tryLock by the bulk operations, so a second bulk call gets the "busy"
     * exception instead of blocking; single-tenant enable calls never take it.
     */
    private final Lock CHANGE_ALL_TENANTS_STATE_LOCK = new ReentrantLock();

    /**
     * Written by the start-up thread when initialization fails with a MultitenancyServiceException
     * or TenantServiceException; volatile so other threads see the write. It stays null on success
     * and is never cleared here.
     */
    public static volatile Exception startupException;

    /**
     * In async mode the work is queued and its outcome goes to the request's success or failure
     * callback, so failures of the work itself never reach this caller; only a failure to enqueue
     * does. In sync mode any failure propagates.
     */
    public void enable(final EnableTenantRequest request) throws MultitenancyServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.mt.task.enable.disable.name", factory -> {
                    try {
                        doEnableTenant(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doEnableTenant(request);
            }
        } catch (Throwable t) {
            // A MultitenancyServiceException from the sync path is wrapped again, so callers find
            // the original failure one level deeper in the cause chain.
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Picks the remote or local path from the request. A remote tenant with reason MAINTENANCE is
     * left untouched, with no lock, status change, event or error.
     */
    private void doEnableTenant(final EnableTenantRequest request) throws MultitenancyServiceException {
        if (request.isRemoteTenant()) {
            // Maintenance state changes are not applied to remote tenants
            if (MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE.equals(request.getReason())) {
                return;
            }

            doEnableRemoteTenant(request);
        } else {
            doEnableLocalTenant(request);
        }
    }

    /**
     * Core single-tenant sequence, reached by both local and remote requests. Disabling clears the
     * enabled flag before the disable hooks run; enabling sets it only after the enable hooks
     * succeed. Any failure after that point is logged, the flag is restored and newly allocated
     * licenses are released, and then an alarm is raised. The finally block always resets the
     * status to NONE and releases the lock.
     */
    private void doEnableLocalTenant(final EnableTenantRequest request) throws MultitenancyServiceException {
        LockResult lock = null;

        Tenant tenant = gr.reattach(request.getTenant());

        final boolean enable = request.isEnable();

        // Captured before anything changes, because the catch block restores exactly this value.
        boolean initialPhysicallyEnabled = MultitenancyInfoService.isEnabled(request.getTenant().getUuid());

        final boolean silent = request.isSilent();

        final String action = Lang.get(enable ? "services.mt.tenant.enable" : "services.mt.tenant.disable");

        try {
            alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.enable.start", action);

            LockedStatus lockedStatus = lockService.getLockedStatus(tenant);
            // A caller may already hold the tenant's lock for the same reason (ENABLE when
            // enabling, DISABLE when disabling). In that case no second exclusive lock is taken
            // and lock stays null, so this method does not release the caller's lock.
            boolean tenantWasLockedByThisAction = lockedStatus != null && lockedStatus.getLockReasons().contains(enable ? LockingConstants.LOCK_REASON.ENABLE : LockingConstants.LOCK_REASON.DISABLE);

            if (!tenantWasLockedByThisAction) {
                // If locking fails here, lock is still null when the catch block runs, and the
                // skip-on-lock-fail check there relies on that.
                lock = lockExclusively(tenant, toLockOwner(Lang.get("services.mt.lock.enable")), enable ? LockingConstants.LOCK_REASON.ENABLE : LockingConstants.LOCK_REASON.DISABLE);
            }

            // Transient status visible while the change runs; the finally block sets it back to
            // NONE on every path.
            tenantService.setStatus(tenant, enable ? StateInfo.STATUS.ENABLING : StateInfo.STATUS.DISABLING);

            tenant = gr.reattach(tenant);

            final MultitenancyConstants.STATE_CHANGE_REASON reason = request.getReason();

            // Licenses are allocated only for local tenants. Remote tenants also reach this
            // method, through doEnableRemoteTenant, and skip this step. The amounts are copied
            // field by field from the tenant's stored allocation.
            if (enable && !request.isRemoteTenant()) {
                LicenseAllocationInfo allocationInfo = tenant.getLicenseAllocationInfo();

                licensingService.allocateLicenseUnits(tenant.getUuid(), new AllocationInfo(
                        allocationInfo.getAllocated(),
                        allocationInfo.getAllocatedProtectedVms(),
                        allocationInfo.getAllocatedEc2Instances(),
                        allocationInfo.getAllocatedPhysicalServers(),
                        allocationInfo.getAllocatedPhysicalWorkstations(),
                        allocationInfo.getAllocatedOffice365Users(),
                        allocationInfo.getAllocatedOracleDatabases(),
                        allocationInfo.getAllocatedTotalNasSize(),
                        allocationInfo.getAllocatedForRtr(),
                        allocationInfo.getAllocatedProtectedVmsForRtr(),
                        allocationInfo.getAllocatedForMonitoring()
                ));
            }

            // On disable the flag is cleared first, so the tenant already counts as disabled while
            // the disable hooks run.
            if (!enable) {
                tenantService.setEnabled(tenant, enable, reason);
            }

            if (enable) {
                tenantInitializationService.runEnable(tenant.getUuid(), tenant.getNameDesired(), request.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
            } else {
                tenantInitializationService.runDisable(tenant.getUuid(), tenant.getNameDesired(), request.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
            }

            // On enable the flag is set only after runEnable returned without throwing, so a
            // failed hook never leaves the tenant flagged enabled.
            if (enable) {
                tenantService.setEnabled(tenant, enable, reason);
            }

            // A failure to set the OK state is only logged and does not abort the change; tenant
            // then keeps its previous reference.
            try {
                tenant = tenantService.setState(tenant, Stateful.STATE.OK);
            } catch (Throwable t) {
                alerter.error(t);
            }

            // The silent request flag marks the event as transient.
            alerter.eventInfo(EventConstants.SOURCE.MT, enable ? new TenantEnabledEvent(tenant).setTransient(silent) : new TenantDisabledEvent(tenant).setTransient(silent));

            if (enable) {
                tenantInitializationService.runAfterEnable(tenant.getUuid(), tenant.getNameDesired(), request.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
            } else {
                tenantInitializationService.runAfterDisable(tenant.getUuid(), tenant.getNameDesired(), request.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
            }

            // Runs after the after-hooks, so MultitenancyInfoService sees the new state only once
            // every hook has run.
            MultitenancyInfoService.updateTenantInfo(new TenantInfo(tenant));

            alerter.l7(PlatformEventConstants.SEVERITY.INFO, Options.prefixedBy(tenant), "services.mt.tenant.enable.succeeded", action, Stateful.STATE.OK);
        } catch (Throwable t) {
            String description = Utils.getDescription(t);

            // A folder-permission failure is reported with a fixed localized message instead of
            // the raw exception description.
            if (Utils.isFolderPermissionIssue(t)) {
                description = Lang.get("services.mt.tenant.folder.inaccessible");
            }

            alerter.l7error(Options.prefixedBy(tenant), "services.mt.tenant.enable.failed", action, description);

            // Applies only when this method never got the lock and the failure is a lock failure,
            // and the request opted in. It returns after logging, with no rollback, no alarm and
            // no exception. The finally block still sets the status to NONE.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }

            try {
                // Restores the flag to its value before the call, with a null reason; a failure
                // here is logged so that the alarm and rethrow still happen.
                tenantService.setEnabled(tenant, initialPhysicallyEnabled, null);
            } catch (TenantServiceException e) {
                alerter.error(e);
            }

            // Units are released only if this call allocated them for a local tenant that was not
            // enabled before. Example: enabling a disabled tenant fails in runEnable, so the flag
            // goes back to false and its units are removed. A failed re-enable of an already
            // enabled tenant keeps its allocation.
            if (enable && !initialPhysicallyEnabled && !request.isRemoteTenant()) {
                licensingService.removeAllocatedUnits(tenant.getUuid());
            }

            // The alarm carries the same description that was logged, and its transient flag
            // follows the silent request flag.
            alerter.alarmError(EventConstants.SOURCE.MT, new TenantEnableDisableFailedAlarm(tenant, description, enable).setTransient(silent));

            throw new MultitenancyServiceException(t);
        } finally {
            try {
                // Reset on every path, including the lock-skip return; a failure here is logged so
                // that it does not mask the original outcome.
                tenantService.setStatus(tenant, StateInfo.STATUS.NONE);
            } catch (TenantServiceException e) {
                alerter.l7error(Options.prefixedBy(tenant), "services.mt.status.change.failed", StateInfo.STATUS.NONE.toString(), e);
            }
            lockService.unlock(lock);
        }
    }

    /**
     * Before a remote tenant is disabled, a connected tenant is first reported as disabled and
     * then disconnected; enabling goes straight to the shared sequence. If the notify or
     * disconnect step fails, the exception is wrapped and the shared sequence does not run.
     */
    private void doEnableRemoteTenant(final EnableTenantRequest request) throws MultitenancyServiceException {
        try {
            String tenantUuid = request.getTenant().getUuid();
            if (!request.isEnable() && remoteTenantConnectionInfoService.isConnected(tenantUuid)) {
                mspPreLoadService.notifyTenantDisabled(tenantUuid);
                remoteTenantConnectionInfoService.disconnectRemoteTenant(tenantUuid, true);
            }

        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }

        doEnableLocalTenant(request);
    }

    /**
     * Looks for tenants flagged enabled in the stored state but not enabled according to
     * MultitenancyInfoService, and enables each one. A failure on one tenant is logged and the
     * loop moves on; only a failure to load the list escapes.
     */
    private void doStartEnabledNonStartedTenants(final MultitenancyConstants.STATE_CHANGE_REASON reason, boolean remoteTenant) throws MultitenancyServiceException {
        try {
            final Collection<Tenant> tenants = tenantService.getAllTenant(remoteTenant);

            for (final Tenant tenant : tenants) {
                if (!tenant.getStateInfo().getEnabled() || MultitenancyInfoService.isEnabled(tenant.getUuid())) {
                    continue;
                }

                final EnableTenantRequest request = new EnableTenantRequest().setEnable(true).setRemoteTenant(remoteTenant).setReason(reason).setTenant(tenant);
                // Synchronous so that each enable finishes while the caller still holds
                // CHANGE_ALL_TENANTS_STATE_LOCK.
                request.setAsync(false);

                try {
                    enable(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Returns at once; the work runs on a new thread as the master system. Order: wait, initialize
     * MultitenancyInfoService, enable the master tenant, then in multitenancy mode enable the
     * stored enabled tenants one by one, emit the completion event and queue orphan cleanup.
     */
    public void enableOnStartup() {
        Thread thread = new Thread(() -> {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();

                    try {
                        // The first wait depends on whether multitenancy mode is on.
                        Utils.sleepPeacefully(isMtEnabled ? MultitenancyConstants.STARTUP_DELAY_MT : MultitenancyConstants.STARTUP_DELAY_ST);

                        multitenancyInfoService.initialize();

                        setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.STARTUP);

                        if (isMtEnabled) {
                            alerter.l7info("services.mt.tenant.product.mt.start.delay", MultitenancyConstants.TENANTS_START_DELAY);
                            // Outside production mode the wait before starting tenants is a fixed
                            // 5000 ms.
                            Utils.sleepPeacefully(VersionService.isProductionMode() ? MultitenancyConstants.TENANTS_START_DELAY : 5000);

                            Collection<Tenant> enabledList = tenantService.getEnabledTenant();

                            int alreadyEnabled = 0;
                            int tenantCount = enabledList.size();
                            for (Tenant tenant : enabledList) {
                                tenant = gr.reattach(tenant);

                                // A null tenant is skipped without counting it or sleeping.
                                if (tenant == null) {
                                    continue;
                                }

                                if (tenant.getStateInfo().getEnabled()) {
                                    alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.product.mt.tenant.start", ++alreadyEnabled, tenantCount, tenant.getUuid());

                                    EnableTenantRequest request = new EnableTenantRequest().setEnable(true).setTenant(tenant).setRemoteTenant(tenant.isRemoteTenant()).setReason(MultitenancyConstants.STATE_CHANGE_REASON.STARTUP);
                                    // Called directly rather than through enable, so it runs
                                    // inline and its exception is not wrapped. The catch below
                                    // then ends the whole sequence, so the remaining tenants, the
                                    // completion event and the orphan cleanup are all skipped.
                                    doEnableTenant(request);
                                } else {
                                    alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.product.mt.tenant.start.skip", ++alreadyEnabled, tenantCount, tenant.getUuid());
                                }

                                // No pause after the last counted tenant. Example with 3 tenants:
                                // the counter goes 1 then sleep, 2 then sleep, 3 then no sleep. If
                                // one tenant was null, the counter never reaches 3, so the last
                                // tenant is still followed by a pause.
                                if (alreadyEnabled < tenantCount) {
                                    // Remote tenants always use REMOTE_TENANT_START_DELAY; local
                                    // tenants use TENANT_START_DELAY in production and 1000 ms
                                    // otherwise.
                                    Utils.sleepPeacefully(tenant.isRemoteTenant() ? MultitenancyConstants.REMOTE_TENANT_START_DELAY : VersionService.isProductionMode() ? MultitenancyConstants.TENANT_START_DELAY : 1000);
                                }
                            }
                        }

                        // Emitted in both modes, once the master tenant and any tenants have been
                        // processed.
                        alerter.eventInfo(EventConstants.SOURCE.MT, new TenantInitializationCompletedEvent());

                        if (isMtEnabled) {
                            // Queued so that start-up does not wait for cleanup; a failure is only
                            // printed to standard error.
                            enqueue("services.mt.task.start.orphans", factory -> {
                                try {
                                    doStartOrphans();
                                } catch (MultitenancyServiceException e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    } catch (MultitenancyServiceException | TenantServiceException e) {
                        // Records the failure for other threads; every later step in this run is
                        // skipped.
                        alerter.error(e);
                        startupException = e;
                    }

                    return null;
                }
            }.runAsMasterSystemNoException();
        });

        thread.setName(Lang.get("services.mt.task.initialization.name"));

        thread.start();
    }

    /**
     * Removes each tenant whose status is one of the create-pending change statuses. A failure on
     * one tenant is logged and the rest are still tried.
     */
    private void doStartOrphans() throws MultitenancyServiceException {
        try {
            Collection<Tenant> tenantsToDelete = tenantService.getInCreatePendingChangeStatuses();

            for (final Tenant tenant : tenantsToDelete) {
                try {
                    RemoveTenantRequest request = new RemoveTenantRequest(tenant, true, false);
                    multitenancyService.remove(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * The master tenant has no stored Tenant, lock or status. Its hooks run with remote set to
     * false and null license info. Unlike the per-tenant path there is no rollback: a hook failure
     * is logged, wrapped and rethrown, and any earlier hook effects stay in place.
     */
    public void setMasterTenantState(boolean enable, final MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        String action = Lang.get(enable ? "services.mt.tenant.master.enable" : "services.mt.tenant.master.disable");
        try {
            alerter.l7info("services.mt.tenant.master.enable.start", action);

            synchronized (MASTER_STATE_LOCK) {
                TenantInfo tenantInfo = TenantInfo.createMasterTenant(enable);

                if (enable) {
                    tenantInitializationService.runEnable(tenantInfo.getIdentifier(), tenantInfo.getName(), false, null, reason);
                } else {
                    tenantInitializationService.runDisable(tenantInfo.getIdentifier(), tenantInfo.getName(), false, null, reason);
                }

                if (enable) {
                    tenantInitializationService.runAfterEnable(tenantInfo.getIdentifier(), tenantInfo.getName(), false, null, reason);
                } else {
                    tenantInitializationService.runAfterDisable(tenantInfo.getIdentifier(), tenantInfo.getName(), false, null, reason);
                }

                // The info update happens only after both hook phases finished without throwing.
                MultitenancyInfoService.updateTenantInfo(TenantInfo.createMasterTenant(enable));

                alerter.l7info("services.mt.tenant.master.enable.succeeded", action, Stateful.STATE.OK);
            }

            alerter.eventInfo(EventConstants.SOURCE.MT, enable ? new MasterTenantEnabledEvent(reason) : new MasterTenantDisabledEvent(reason));
        } catch (Throwable t) {
            alerter.l7error("services.mt.tenant.master.enable.failed", action, Utils.getDescription(t));
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Only the "busy" case reaches the caller; errors from the scan are logged and swallowed.
     */
    public void startEnabledNonStartedLocalTenants(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        if (CHANGE_ALL_TENANTS_STATE_LOCK.tryLock()) {
            try {
                doStartEnabledNonStartedTenants(reason, false);
            } catch (MultitenancyServiceException e) {
                alerter.error(e);
            } finally {
                CHANGE_ALL_TENANTS_STATE_LOCK.unlock();
            }
        } else {
            throw new MultitenancyServiceException(Lang.get("services.mt.tenant.disable.all.busy"));
        }
    }

    /**
     * Same try-lock as the start pass. An error is always logged, and it is rethrown only when the
     * request asks for failOnError.
     */
    public void setEnabledState(final SetEnabledStateRequest request) throws MultitenancyServiceException {
        if (CHANGE_ALL_TENANTS_STATE_LOCK.tryLock()) {
            try {
                doSetEnabledState(request);
            } catch (MultitenancyServiceException e) {
                alerter.error(e);
                if (request.isFailOnError()) {
                    throw e;
                }
            } finally {
                CHANGE_ALL_TENANTS_STATE_LOCK.unlock();
            }
        } else {
            throw new MultitenancyServiceException(Lang.get("services.mt.tenant.disable.all.busy"));
        }
    }

    /**
     * An empty or null target list selects every tenant; listed UUIDs skip the master tenant and
     * are resolved as local tenants. Disabling skips tenants already disabled. Enabling with an
     * old reason skips tenants whose last state-change reason differs: with old reason
     * MAINTENANCE, a tenant last changed for STARTUP is left alone. Enabling with no old reason
     * touches every selected tenant.
     */
    private void doSetEnabledState(final SetEnabledStateRequest request) throws MultitenancyServiceException {
        try {
            List<Tenant> tenants = new ArrayList<>();

            List<String> tids = request.getTargetTenantUuids();

            if (tids == null || tids.isEmpty()) {
                tenants = gr.getAll(Tenant.class);
            } else {
                for (String tid : tids) {
                    if (MultitenancyInfoService.isMasterTenant(tid)) {
                        continue;
                    }

                    tenants.add(multitenancyInfoService.getLocalTenant(tid));
                }
            }

            boolean enable = request.isEnable();
            MultitenancyConstants.STATE_CHANGE_REASON oldReason = request.getOldReason();

            for (Tenant tenant : tenants) {
                if ((!enable && !tenant.getStateInfo().getEnabled())
                        || (enable && oldReason != null && tenant.getStateInfo().getStateChangeReason() != oldReason)) {
                    continue;
                }

                // Remote tenants take the remote path, so with reason MAINTENANCE they are skipped
                // silently inside doEnableTenant.
                final EnableTenantRequest enableRequest = new EnableTenantRequest().setEnable(enable).setRemoteTenant(tenant.isRemoteTenant()).setReason(request.getReason()).setTenant(tenant);
                enableRequest.setAsync(false);

                try {
                    enable(enableRequest);
                } catch (Throwable t) {
                    // With failOnError, the first failure stops the loop. setEnabledState logs it
                    // and passes it on to the caller.
                    if (request.isFailOnError()) {
                        throw t;
                    }
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            // Also wraps the failure rethrown with failOnError, so the caller gets a
            // MultitenancyServiceException whose cause is the one thrown by enable.
            throw new MultitenancyServiceException(t);
        }
    }
}
