/*
 * Shared base for the active direct-connect operations. It injects the alerter, settings, server
 * socket, userdata settings and tenant services that the accept, incoming and disconnect handlers
 * use. It also offers a lookup of a TransporterHost by the UUID that a connecting client reports.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.operation.AbstractTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractActiveDirectConnectOperation extends AbstractTransporterOperation {

    @Autowired @Qualifier("AlerterDirectConnect") protected Alerter                          alerter;
    @Autowired @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired protected ActiveDirectConnectServerSocketService                              activeDirectConnectServerSocketService;

    @Autowired protected UserdataSettingsService                                             userdataSettingsService;

    @Autowired protected TenantService                                                       tenantService;

    /**
     * Scans every TransporterHost from gr.getAll and returns the first whose runtime UUID equals
     * clientId, or null when none match. Hosts with no UUID are skipped, so a null clientId never
     * matches. The cost is linear in the number of hosts.
     */
    protected TransporterHost getExisting(String clientId)
            throws Exception {
        List<TransporterHost> trHosts = gr.getAll(TransporterHost.class);

        TransporterHost transporterHost = trHosts.stream()
                .filter(
                        tr -> tr.getRuntimeInfo().getUuid() != null && tr.getRuntimeInfo().getUuid().equals(clientId))
                .findFirst().orElse(null);

        return transporterHost;
    }
}
