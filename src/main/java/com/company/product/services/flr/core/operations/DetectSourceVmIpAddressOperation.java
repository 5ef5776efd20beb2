/*
 * Chooses an IP address for a virtual machine given its inventory id. The machine is loaded, its
 * address list is read inside a resolver read closure, and the first address that answers a ping
 * is returned. If the machine supplies a proxy transporter host, the first listed address is
 * returned without any ping. An empty list, or no address that answers, is logged and ends in an
 * RtsItemRecoveryServiceException.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DetectSourceVmIpAddressOperation {

    /** Provides the object with logging services to inform of warnings, errors or informational messages. */
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    /**
     * Access the back end database layer and persist data with it.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Timeout passed to NetUtils.ping for each address tried.
     */
    private static final Integer DEFAULT_PING_TIMEOUT = 5000;


    /**
     * A normal return is never null, because both failure branches throw.
     */
    public String /* src IP */ run(final String vid) throws RtsItemRecoveryServiceException {
        String result = null;
        TransporterHost proxyTransporterHost = null;
        alerter.l7info("services.rts.recovery.server.ip.starting");
        try {
            final VirtualMachine virtualMachine = (VirtualMachine)InventoryUtils.getExisting(gr, vid);

            // Only machines implementing ProxyTransporterAware can supply a transporter host; for
            // others it stays null and every address is pinged.
            if (virtualMachine instanceof ProxyTransporterAware) {
                proxyTransporterHost = ((ProxyTransporterAware) virtualMachine).getProxyTransporterFromVm(gr);
            }

            // The machine is reattached and its address collection initialized inside the closure
            // before the list is returned through an unchecked cast.
            final List<String> ipAddresses = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final VirtualMachine vm = gr.reattach(virtualMachine);
                    gr.initialize(vm.getIpAddresses());
                    return (T) vm.getIpAddresses();
                }
            });

            // When transporter is empty we need automatically detect server IP address

            // When transporter is not empty we need to return first server IP address

            if (ipAddresses != null && ipAddresses.size() > 0) {
                for (String ip : ipAddresses) {

                    // If Transporter is used we don't check IP connectivity with transporter
                    if (proxyTransporterHost != null) {
                        // With a transporter, the first address is taken whatever its
                        // reachability.
                        result = ip;
                        break;
                    }

                    // Addresses are tried in list order, and each miss is logged. For example,
                    // with [a, b, c] where only b answers, a is logged and b is returned.
                    if (NetUtils.ping(ip, DEFAULT_PING_TIMEOUT)) {
                        result = ip;
                        break;
                    } else {
                        alerter.l7info("services.rts.recovery.server.ip.error", ip);
                    }
                }
                // Every address failed the ping; the error lists them all, separated by commas.
                if (null == result) {
                    // Throw RtsItemRecoveryServiceException...
                    alerter.error(Lang.get("services.rts.recovery.server.ip.manually.reason.cannotping",
                            Lang.get("services.rts.recovery.server.ip.manually"), String.join(", ", ipAddresses)));
                    throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.ip.manually"));
                }
            }
            else {
                // Throw RtsItemRecoveryServiceException...
                alerter.error(Lang.get("services.rts.recovery.server.ip.manually.reason.isempty",
                        Lang.get("services.rts.recovery.server.ip.manually")));
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.ip.manually"));
            }

            alerter.l7info("services.rts.recovery.server.ip.finishing");

        } catch (Throwable t) {
            // Every throwable, including the exceptions thrown above, is wrapped again in a new
            // RtsItemRecoveryServiceException.
            throw new RtsItemRecoveryServiceException(t);
        }
        return result;
    }

}
