/*
 * Stops and restarts the listener that remote tenants connect to on the master tenant, and pushes
 * MSP contact details and pings to connected tenants. Public entry points catch every Throwable
 * and report it through the alerter instead of throwing, and `shutdown` signals failure by
 * returning false. `restart` and `shutdown` both go through `shutdownMSP`. It notifies and
 * disconnects each connected remote tenant, then stops the server. `restart` then calls
 * `initializeListening` again. Both the listening state and the socket state are held statically
 * in `RemoteTenantConnectionInfoService`.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor_ = @Lazy)
public class MspConnectionService {
    private final MspPreLoadService                mspPreLoadService;
    private final TenantService                    tenantService;
    private final RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
    private final LicensingService                 licensingService;
    @Qualifier("AlerterMSPConnection")
    private final Alerter                          alerter;

    /**
     * Restarts only when the static check on `RemoteTenantConnectionInfoService` accepts the new
     * port; otherwise the port change is ignored here.
     */
    public void onPortChanged(int newPort) {
        if (RemoteTenantConnectionInfoService.isMSPSocketReadyForRestart(newPort)) {
            this.restart(new MSPConnectionRequest().setPortChanged(newPort));
        }
    }

    public void restart(MSPConnectionRequest mspConnectionRequest) {
        try {
            // Restarting needs multitenancy mode, the master tenant and the remote-tenant license.
            // `shutdownMSP` checks only the first two, so `shutdown` can still stop listening
            // after the license is lost.
            if (!MultitenancyInfoService.isMultitenancyModeEnabled()
                || !MultitenancyInfoService.isMasterTenant()
                || !licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false)) {
                return;
            }
            // The old listener is torn down before listening starts again, and the certificate
            // flag is passed on to the new listener.
            this.shutdownMSP(mspConnectionRequest);
            remoteTenantConnectionInfoService.initializeListening(mspConnectionRequest.isCertificateChanged());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void start() {
        try {
            remoteTenantConnectionInfoService.initializeListening(false);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns false only when `shutdownMSP` throws; a shutdown that is skipped because the node is
     * not the master still returns true.
     */
    public boolean shutdown(MSPConnectionRequest.MSPInstallmentType type) {
        try {
            this.shutdownMSP(new MSPConnectionRequest().setType(type));
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    public void updateMSPInfoForAllRemoteTenants(MSPInfo mspInfo) {
        try {
            // Only enabled tenants that currently have a live connection are updated. Each
            // tenant's `MspManagementException` is caught on its own, so one failing tenant does
            // not stop the rest.
            Collection<Tenant> tenants = tenantService.getEnabledTenant(true);
            tenants.stream()
                   .filter(tenant -> remoteTenantConnectionInfoService.isConnected(tenant.getUuid()))
                   .forEach(connectedTenant -> {
                       try {
                           mspPreLoadService.notifyMspInfoChange(connectedTenant.getUuid(),
                                                                 mspInfo.getName(), mspInfo.getContactEmail(),
                                                                 mspInfo.getContactPhone(), mspInfo.getWebsite());
                       } catch (MspManagementException e) {
                           alerter.error(e);
                       }
                   });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns quietly when the node is not the master in multitenancy mode, or when nothing is
     * listening. Any other failure is thrown to the public caller, which reports it.
     */
    private void shutdownMSP(MSPConnectionRequest mspConnectionRequest) throws Exception {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()
            || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        if (!RemoteTenantConnectionInfoService.isMSPListening()) {
            return; // nothing to do
        }
        Collection<Tenant> tenants = tenantService.getEnabledTenant(true);
        tenants.stream()
               .filter(tenant -> remoteTenantConnectionInfoService.isConnected(tenant.getUuid()))
               .forEach(t -> {
                    try {
                        // At most one notice is sent per tenant. A certificate change wins over a
                        // port change, and a port change wins over an update. For example, a
                        // request with the certificate flag and port 9000 sends only the
                        // certificate notice. Without any of the three, the tenant is only
                        // disconnected.
                        if (mspConnectionRequest.isCertificateChanged()) {
                            mspPreLoadService.notifySslCertificateChange(t.getUuid());
                        }
                        else if (mspConnectionRequest.getPortChanged() != -1) {
                            mspPreLoadService.notifyMspRestartListening(t.getUuid(), mspConnectionRequest.getPortChanged());
                        }
                        else if (mspConnectionRequest.isUpdate()) {
                            mspPreLoadService.notifyMspRestartListening(t.getUuid(), -1);
                        }
                        // Each notice goes out before that tenant is disconnected, while the
                        // connection it was selected by is still in place.
                        remoteTenantConnectionInfoService.disconnectRemoteTenant(t.getUuid(),
                                                                                 mspConnectionRequest.isCertificateChanged());
                    } catch (MspManagementException e) {
                        alerter.error(e);
                    }
                });
        // Connections left after the per-tenant loop are forced closed. The state is then marked
        // `STOP_IN_PROGRESS` before the server itself is shut down.
        this.remoteTenantConnectionInfoService.forceShutdownAllConnectionIfAny();
        RemoteTenantConnectionInfoService.updateMSPState(RemoteTenantConnectionInfoService.MSP_SOCKET_STATE.STOP_IN_PROGRESS, alerter);
        alerter.l7info("services.msp.stop.listening.connection.from.remote.tenant.start");

        RemoteTenantConnectionInfoService.shutdownMSPServer(alerter);
    }

    public void sendPingToAllRemoteTenants() {
        try {
            Collection<String> uuids = remoteTenantConnectionInfoService.getConnectedTenantUuids();
            // The method reference cannot throw checked exceptions. An unchecked failure on one
            // UUID ends the loop, and the remaining tenants are not pinged.
            uuids.forEach(mspPreLoadService::sendPing);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
