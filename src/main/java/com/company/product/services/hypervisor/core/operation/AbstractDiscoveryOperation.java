/*
 * Gives discovery operations shared helpers for locking discovery items and hosts, updating tenant
 * inventory, reporting progress, finding the hypervisor integration for an object, and undoing or
 * refreshing transporters. Most side steps, such as tenant state changes, tenant refresh, alarm
 * display and progress updates, catch every Throwable and report it through the discovery alerter,
 * so a failure there does not abort the calling operation. The proxy-transporter refresh works the
 * other way: it wraps any failure in DirectConnectTransporterServiceException, and
 * handleRefreshProxyTransporterFailed recognizes that wrapper to build an EventError403. All
 * collaborators are field-injected by Spring, so these methods need a container-managed instance.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.alarmTracking.AlarmTrackingService;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.tenant.ChangeStateForLocalDIsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.core.event.EventError403;
import com.company.product.services.hypervisor.core.exception.DirectConnectTransporterServiceException;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDiscoveryOperation {

    @Autowired
    protected LockService lockService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    /**
     * Used with InventoryUtils.get to load the proxy TransporterHost from the vid stored on a
     * discovery item.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    TenantInventoryDiscoverService tenantInventoryDiscoverService;

    @Autowired
    private AlarmTrackingService alarmTrackingService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Sends a state change for the item's tenant copies only when isDIBeAbleToAssignToTenant
     * holds, and does nothing otherwise. Any Throwable, including one from the check itself, is
     * logged and swallowed, so callers never see a failure here.
     */
    public void changeStateForDIsInTenant(DiscoveryItem di, boolean isRefresh, boolean isRefreshFailed, Alert alert) {
        try {
            if (isDIBeAbleToAssignToTenant(di)) {
                ChangeStateForLocalDIsRequest request = new ChangeStateForLocalDIsRequest()
                        .setDiscoverItemVid(InventoryTypeService.toVid(di))
                        .setRefresh(isRefresh)
                        .setRefreshFailed(isRefreshFailed)
                        .setAlert(alert);
                this.tenantInventoryDiscoverService.changeStateForDIsInTenant(request);
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Public form that always binds the lock to the current thread.
     */
    public LockResult lockExclusively(DiscoveryItem di, LockOwner owner, LockingConstants.LOCK_REASON lockReason)
            throws LockServiceException {
        return lockExclusively(di, owner, true, lockReason);
    }

    protected LockResult lockExclusively(DiscoveryItem di, LockOwner owner, boolean bindToThread)
            throws LockServiceException {
        // Passes a null lock reason.
        return lockExclusively(di, owner, bindToThread, null);
    }

    protected LockResult lockExclusively(DiscoveryItem di, LockOwner owner, boolean bindToThread,
            LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // The raw lock result is passed through LockUtils.assertLocked, and callers get that
        // method's return value rather than the unchecked result.
        LockResult lock = this.lockService.lock(LockRequest.exclusive(di, owner, bindToThread, lockReason));
        return LockUtils.assertLocked(lock);
    }

    protected void refreshTenantInventory(DiscoveryItem di) {
        // This outer check means non-master or non-multitenant setups skip the try block entirely;
        // isDIBeAbleToAssignToTenant repeats the same two tests together with its item-specific
        // ones.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            try {
                if (isDIBeAbleToAssignToTenant(di)) {
                    // The request is marked async; the cast is needed because the chained setter
                    // returns a less specific request type.
                    RefreshInventoryTenantsRequest request = (RefreshInventoryTenantsRequest) new RefreshInventoryTenantsRequest()
                            .setDiscoverItemVid(InventoryTypeService.toVid(di))
                            .setAsync(true);
                    this.tenantInventoryDiscoverService.refreshTenantInventory(request);
                }
            } catch (Throwable t) {
                this.alerter.error(t);
            }
        }
    }

    /**
     * True only when multitenancy is on, the current tenant is the master, the item's class
     * supports tenant assignment and the item is not yet assigned. For example, on the master
     * tenant an item that is already assigned gives false, so both tenant updates above are
     * skipped.
     */
    private boolean isDIBeAbleToAssignToTenant(DiscoveryItem di) {
        return MultitenancyInfoService.isMultitenancyModeEnabled()
                && MultitenancyInfoService.isMasterTenant()
                && MultiTenantUtils.isDiscoveryItemSupportAssign(di.getClass())
                && !MultiTenantUtils.isAssignedDiscoveryItem(di);
    }

    /**
     * Alarm display is best effort: any failure is logged and the caller carries on.
     */
    protected void checkAndDisplayUnSupportedVersionProtectionAlarms(DiscoveryItem di, UnsupportedVersionTrackingAware item) {
        try {
            this.alarmTrackingService.checkAndDisplayUnSupportedVersionAlarms(di, item);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Builds a listener over the range 0 to 100. For each progress value, it stores the progress
     * on the discovery item and then updates the event. Each step has its own try, so a failure in
     * the first still lets the second run.
     */
    public ProgressListener getProgressListener(Event event, DiscoveryItem di) {
        // Account info is captured on the thread that creates the listener. The callback can then
        // run as system under that tenant even when progress is reported from another thread.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        return ProgressListener.create(0, 100, progress -> {
            return new RunAsClosure() {
                @Override
                public <T> T execute() {
                    try {
                        hypervisorDiscoveryService.setProgress(di, progress);
                    } catch (HypervisorDiscoveryServiceException e) {
                        alerter.error(e);
                    }
                    try {
                        alerter.updateProgressAndDescription(event, progress, null);
                    } catch (EventServiceException e) {
                        alerter.error(e);
                    }
                    return null;
                }
            }.runAsSystemNoException(accountInfo.getTenantIdentifier());
        });
    }

    /**
     * Reads the hypervisor type from the object's inventory type info and looks up the integration
     * registered for that type.
     */
    protected HypervisorDiscoveryIntegration getIntegration(Object source) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(source);
        return getIntegration(typeInfo.getHvType());
    }

    private HypervisorDiscoveryIntegration getIntegration(CommonConstants.HvType hvType) {
        HypervisorDiscoveryIntegration integration = this.integrationLocatorService
                .getIntegrations(HypervisorDiscoveryIntegration.class).get(hvType);
        // An unregistered hypervisor type raises FeatureNotSupportedException, so callers never
        // get a null integration.
        if (integration == null) {
            throw new FeatureNotSupportedException("source type not supported");
        }
        return integration;
    }

    /**
     * Records what configuring a transporter did, so cleanupTransporter can undo exactly that.
     */
    public static class ConfigureTransporterResponse {
        public ConfigureTransporterResponse(TransporterHost transporterHost, boolean transporterWasCreated, boolean transporterWasDeployed) {
            this.transporterHost = transporterHost;
            this.transporterWasCreated = transporterWasCreated;
            this.transporterWasDeployed = transporterWasDeployed;
        }

        public TransporterHost transporterHost;
        public boolean transporterWasCreated;
        public boolean transporterWasDeployed;
    }

    /**
     * A null response means nothing was configured and there is nothing to undo.
     */
    protected void cleanupTransporter(ConfigureTransporterResponse response) {
        if (response == null) {
            return;
        }

        // Only a transporter created by this operation is removed; a pre-existing one is left
        // alone.
        if (response.transporterWasCreated) {
            // we will delete it
            try {
                RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest()
                        .setInstance(response.transporterHost)
                        .setDestroy(response.transporterWasDeployed)
                        .setDestroyDeployIsPending(false);
                // Removal runs synchronously, so cleanup is done before the method returns.
                removeTransporterRequest.setAsync(false);
                this.transporterService.remove(removeTransporterRequest);
            } catch (TransporterServiceException ignored) {
                // failed to remove - lets just ignore the failure
            }
        }
    }

    /**
     * Takes an exclusive lock keyed by the host string, with a fixed owner and the
     * DEPLOY_TRANSPORTER reason, so detecting and deploying on one host are serialized. Unlike
     * lockExclusively, it returns the original lock result after assertLocked has checked it.
     */
    protected LockResult lockHostForTransporterDetectionOrDeployment(String host) throws Exception {
        LockRequest lockRequest = LockRequest.exclusive(host
                , LockOwner.create("Detect or deploy transporter")
                , Integer.valueOf(90)
                , Integer.valueOf(10000)
                , LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);
        LockResult lock = lockService.lock(lockRequest);
        LockUtils.assertLocked(lock);
        return lock;
    }

    /**
     * Looks at the whole throwable for connection failures, and only at the root cause for the ssh
     * TimeoutException. For example, a wrapper whose root cause is that TimeoutException counts as
     * a connection failure.
     */
    protected boolean isConnectionException(Throwable t) {
        final Throwable rootCause = Utils.getRootCause(t);
        return Utils.isConnectionException(t)
                || rootCause instanceof TimeoutException;
    }

    /**
     * Does nothing when the item has no proxy transporter. Any Throwable, including a failed cast
     * of the loaded object, is wrapped in DirectConnectTransporterServiceException.
     */
    protected void doRefreshProxyTransporter(DiscoveryItem di) throws DirectConnectTransporterServiceException {
        try {
            // proxy transporter refresh inventory
            if (di.getProxyTransporterVid() != null) {
                com.company.product.services.transporter.transporterHost.model.TransporterHost transporterHost =
                        (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(transporterHost)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                // Discovery runs synchronously and is skipped if the transporter lock cannot be
                // taken. It is tagged as user-initiated, and MUST_UPGRADE_OUTDATED above asks for
                // outdated transporters to be upgraded.
                discoverRequest.setAsync(false).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
                // The key and certificate options are read from the current transporter service
                // settings on every call.
                discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
                discoverRequest.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());
                transporterService.discover(discoverRequest);
            }
        } catch (Throwable t) {
            throw new DirectConnectTransporterServiceException(t);
        }
    }

    /**
     * Returns an EventError403 only when the item has a proxy transporter and the failure is the
     * wrapper thrown by doRefreshProxyTransporter. In every other case, or if loading the host
     * fails (which is logged), it returns null.
     */
    protected EventError403 handleRefreshProxyTransporterFailed(DiscoveryItem di, String typeName, Throwable t) {
        try {
            if (di.getProxyTransporterVid() != null
                    && t instanceof DirectConnectTransporterServiceException) {
                TransporterHost th =
                        (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
                return new EventError403(di, typeName, th);
            }
        } catch (Throwable t1) {
            alerter.error(t1);
        }
        return null;
    }
}
