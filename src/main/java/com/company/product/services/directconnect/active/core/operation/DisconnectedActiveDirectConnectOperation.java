/*
 * Supplies the callback invoked when an active direct-connect client drops its connection. The
 * callback runs as system in the client's tenant and looks up the host by the client's id. A host
 * that was still pending is deleted; an accepted one is marked INACCESSIBLE and a NoVpn alarm is
 * raised. Pending transporters are then re-checked. The client's own onDisconnected hook always
 * runs last.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.event.NoVpn4;
import com.company.product.services.transporter.core.event.NoVpn6;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.client.callback.DisconnectedCallback;

import org.springframework.stereotype.Component;

@Component
public class DisconnectedActiveDirectConnectOperation extends AbstractActiveDirectConnectOperation {

    /**
     * Exceptions thrown inside the callback, including from runAsSystem, are logged and swallowed,
     * so whoever invokes the callback never sees them. A null client is ignored.
     */
    public DisconnectedCallback handleDisconnected() {
        return (ActiveProxyClient client) -> {
            try {
                if (client == null) {
                    return;
                }

                new RunAsClosure() {
                    @Override
                    public <T> T execute()
                            throws Exception {
                        doHandleDisconnected(client);
                        transporterHostService.checkAndNotifyPendingDirectConnectTransporters();
                        return null;
                    }
                }.runAsSystem(client.getTid());
            } catch (Throwable t) {
                alerter.error(t);
            }
        };
    }

    private void doHandleDisconnected(ActiveProxyClient client) {
        try {
            TransporterHost th = transporterHostService.getByUuid(client.getClientId());

            if (th == null) {
                return;
            }

            alerter.l7info("service.active.dc.disconnected.handle", client.getClientId());

            // Hosts in any other status are left as they are.
            if (th.getDirectConnectStatus() == TransporterHost.DIRECT_CONNECT_STATUS.PENDING) {
                gr.remove(th);
            } else if (th.getDirectConnectStatus() == TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED) {
                transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);

                // The license check picks the alarm. Without ALLOW_CALL_TO_MOTHERSHIP a NoVpn4
                // alarm is raised; otherwise a NoVpn6 alarm whose reason names the host and port.
                // Earlier alarms of the same type for this host are cleared before the new one is
                // raised.
                boolean isLicensed = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP,
                        false);

                if (!isLicensed) {
                    alerter.clearAlarmsForItem(th, NoVpn4.class);
                    alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new NoVpn4(th, brandingResolver));
                } else {
                    alerter.clearAlarmsForItem(th, NoVpn6.class);
                    alerter.alarmError(EventConstants.SOURCE.TRANSPORTER,
                            new NoVpn6(th, Lang.get("notification.novpn6.reason.active.transporter.disconnected",
                                    th.getHost(), String.valueOf(th.getPort()))));
                }
            }
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.disconnected.handle.failed", client.getClientId(),
                    Utils.getDescription(t));

            alerter.error(t);
        } finally {
            // onDisconnected runs in finally, so it is reached even when the host is missing or
            // handling fails.
            client.onDisconnected();
        }
    }

}
