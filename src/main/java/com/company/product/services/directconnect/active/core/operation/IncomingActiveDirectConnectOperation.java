/*
 * Handles a client that opens an active direct-connect connection. The login callback first
 * rejects clients whose tenant is missing, remote or disabled. Then, running in the client's
 * tenant, it authenticates the client: an unknown client must pass the IP allow list, and every
 * client must present a passcode matching the app password of an enabled, non-deleted user who
 * holds the active direct-connect role in the same tenant. A known host is moved back to PENDING
 * or re-accepted with its stored key, while an unknown one is added as a new pending transporter.
 * Pending transporters are re-checked after each handled login.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ipac.model.IpAccessControl;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.NoVpn4;
import com.company.product.services.transporter.core.event.NoVpn6;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.StringUtils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.client.callback.LoginCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class IncomingActiveDirectConnectOperation extends AbstractActiveDirectConnectOperation {

    /**
     * Empty or master tenant ids skip the tenant check. The tenant lookup runs as master and
     * returns a Boolean that is unboxed here. A rejected client is only logged, with an empty uuid
     * when the tenant does not exist. Any exception in the callback is logged and swallowed.
     */
    public LoginCallback handleIncomingConnection() {
        return (ActiveProxyClient client) -> {
            try {
                if (!StringUtils.isEmpty(client.getTid())
                        && !MultitenancyInfoService.isMasterTenant(client.getTid())) {
                    boolean tenantValid = (Boolean) new RunAsClosure() {
                        @Override
                        public <T> T execute()
                                throws Exception {
                            Tenant tenant = tenantService.getTenantByUuid(client.getTid());

                            boolean isEnabled = tenant != null && tenant.getStateInfo().getEnabled();
                            if (tenant != null && !tenant.isRemoteTenant() && isEnabled) {
                                return (T) Boolean.valueOf(true);
                            }

                            // A missing tenant gives reason1, a remote one reason3, and an
                            // existing local but disabled tenant reason2.
                            String reason = tenant == null
                                    ? Lang.get("service.active.dc.incoming.reject.reason1")
                                    : tenant.isRemoteTenant()
                                            ? Lang.get("service.active.dc.incoming.reject.reason3")
                                            : Lang.get("service.active.dc.incoming.reject.reason2");

                            alerter.l7info("service.active.dc.incoming.reject",
                                    tenant != null
                                            ? tenant.getUuid()
                                            : "",
                                    reason);

                            return (T) Boolean.valueOf(false);
                        }
                    }.runAsMaster();

                    if (!tenantValid) {
                        return;
                    }
                }

                // Handling and the pending re-check run under runAs with the client's tenant id,
                // which may be empty for master-tenant clients.
                new RunAsClosure() {
                    @Override
                    public <T> T execute()
                            throws Exception {
                        handleIncomingConnection(client);
                        transporterHostService.checkAndNotifyPendingDirectConnectTransporters();
                        return null;
                    }
                }.runAs(client.getTid());
            } catch (Throwable t) {
                alerter.error(t);
            }
        };
    }

    /**
     * The IP allow list is consulted only for a client with no existing host, and the passcode is
     * checked for every client. No host is saved or created until both checks pass. A failed check
     * simply returns, without calling doAuthenticated or any accept method on the client.
     */
    private void handleIncomingConnection(ActiveProxyClient incommingClient)
            throws Exception {
        String clientId = incommingClient.getClientId();
        String hostname = incommingClient.getHostname();

        alerter.l7info("service.active.dc.auth", clientId, hostname);

        TransporterHost transporterHost = getExisting(clientId);

        if (transporterHost == null) {
            boolean isIpValid = validateIpWhitelist(hostname);
            logWhitelistResult(isIpValid, clientId, hostname);

            if (!isIpValid) {
                return;
            }
        }
        boolean isPasscodeValid = validatePasscode(incommingClient.getPassCode(), incommingClient.getTid());
        logPasscodeResult(isPasscodeValid, clientId, hostname);

        if (!isPasscodeValid) {
            return;
        }

        if (transporterHost != null) {
            alerter.l7info("service.active.dc.exited", clientId,
                    transporterHost.getDirectConnectStatus());

            // A known host that is neither accepted nor failed is treated as a fresh login. It
            // goes back to PENDING with the new internal IP and state OK, and the client is told
            // it is authenticated.
            if (!transporterHost.isAccepted() && !transporterHost.isFailed()) {
                transporterHost
                        .setDirectConnectStatus(TransporterHost.DIRECT_CONNECT_STATUS.PENDING)
                        .setInternalIp(incommingClient.getInternalIp())
                        .getStateInfo()
                        .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                        .setState(Stateful.STATE.OK);

                transporterHost = gr.save(transporterHost);

                // The client is fetched again by the saved host's UUID. If it is no longer
                // registered in the socket service, nothing is sent.
                ActiveProxyClient client = activeDirectConnectServerSocketService
                        .getClient(transporterHost.getRuntimeInfo().getUuid());

                if (client != null) {
                    client.doAuthenticated();
                }

                return;
            } else {
                // An accepted or failed host reconnects with its stored key. Stale NoVpn alarms
                // are cleared only for accepted hosts.
                if (transporterHost.isAccepted()) {
                    alerter.clearAlarmsForItem(transporterHost, NoVpn6.class);
                    alerter.clearAlarmsForItem(transporterHost, NoVpn4.class);
                }

                ActiveProxyClient client = activeDirectConnectServerSocketService.getClient(clientId);

                if (client != null) {
                    alerter.l7info("service.active.dc.re.accept", clientId);

                    client.doAcceptReconnection(transporterHost.getRuntimeInfo().getKeyInBytes());

                    // Host address, internal endpoint and status are updated only while the client
                    // is still registered. A failed host is set to ACCEPTED here.
                    transporterHost
                            .setHost(hostname)
                            .setInternalIp(incommingClient.getInternalIp())
                            .setInternalPort(incommingClient.getInternalPort())
                            .setDirectConnectStatus(TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED)
                            .getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setState(Stateful.STATE.OK);

                    gr.save(transporterHost);
                }
            }

        } else {
            alerter.l7info("service.active.dc.new", clientId);

            // A new host is created through transporterService.add with the request built below.
            // doAuthenticated is sent only if the response carries a host.
            EditTransporterResponse response = transporterService.add(createAddTransporterRequest(incommingClient));

            transporterHost = response.getTransporterHost();

            if (transporterHost != null) {
                ActiveProxyClient client = activeDirectConnectServerSocketService
                        .getClient(transporterHost.getRuntimeInfo().getUuid());

                if (client != null) {
                    client.doAuthenticated();
                }
            }
        }
    }

    private void logWhitelistResult(boolean isIpValid, String clientId, String hostname) {
        if (isIpValid) {
            alerter.l7info("service.active.dc.auth.ip.whiltelist.ok", clientId, hostname);
        } else {
            alerter.l7warn("service.active.dc.auth.ip.whiltelist.not.ok", clientId, hostname);
        }
    }

    private void logPasscodeResult(boolean isPasscodeValid, String clientId, String hostname) {
        if (isPasscodeValid) {
            alerter.l7info("service.active.dc.auth.passcode.ok", clientId, hostname);
        } else {
            alerter.l7warn("service.active.dc.auth.passcode.not.ok", clientId, hostname);
        }
    }

    /**
     * Builds a pending, active, proxy transporter whose name and host are the client's reported
     * hostname and whose UUID is the client id, so getExisting finds it on the next login. The
     * data port range comes from userdata settings, falling back to the CommonConstants defaults.
     */
    private AddTransporterRequest createAddTransporterRequest(ActiveProxyClient client) {
        Integer rangeStart = userdataSettingsService.getIntegerValue("transporter.range1Start", CommonConstants.DEFAULT_TRANSPORTER_RANGE_START);
        Integer rangeEnd = userdataSettingsService.getIntegerValue("transporter.range1End", CommonConstants.DEFAULT_TRANSPORTER_RANGE_END);

        return new AddTransporterRequest()
                .setType(TransporterHost.TYPE.GENERIC)
                .setProxyTransporter(true)
                .setDirectConnectType(TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE)
                .setDirectConnectStatus(TransporterHost.DIRECT_CONNECT_STATUS.PENDING)
                .setUuid(client.getClientId())
                .setName(client.getHostname())
                .setDescription(Lang.get("service.active.dc.client.title"))
                .setHost(client.getHostname())
                .setInternalIp(client.getInternalIp())
                .setInternalPort(client.getInternalPort())
                .setPort(client.getPort())
                .setDataPortRangeStart(rangeStart)
                .setDataPortRangeEnd(rangeEnd)
                .setLoadFactor(CommonConstants.DEFAULT_LOAD_FACTOR)
                .setAdditionalLoadFactor(6)
                .setPreventModification(false)
                .setMonitorAddressChanges(false)
                .setFirewalled(false)
                .setLocal(false)
                .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                .setDisableDebugLoggingDate(null);
    }

    /**
     * Returns true whenever the allow-list setting is off; with it on, an empty list rejects
     * everything. The argument is resolved with InetAddress.getByName, which may perform a DNS
     * lookup. An entry matches if matchesWildcard accepts it and it either contains '*' or
     * resolves, with '*' replaced by 0, to the same ipToInt value as the client. For example, an
     * accepted entry 10.0.0.* returns true at once and never reaches the integer comparison. Any
     * other failure is rethrown wrapped.
     */
    private boolean validateIpWhitelist(String clientId)
            throws ActiveDirectConnectServiceException {
        try {
            boolean isAllowConnectionFromIpList = settingsService.getBooleanValue(
                    "system.allow.connections.only.from.ips", false);

            if (!isAllowConnectionFromIpList) {
                return true;
            }

            List<IpAccessControl> ipAccessControlList = gr.getAll(IpAccessControl.class);
            if (ipAccessControlList.isEmpty()) {
                return false;
            }

            InetAddress clientAddress = InetAddress.getByName(clientId);
            int clientIpInt = NetworkUtils.ipToInt(clientAddress);

            return ipAccessControlList.stream().anyMatch(dr -> {
                try {
                    if (NetworkUtils.matchesWildcard(clientId, dr.getIpAddress())) {
                        if (dr.getIpAddress().contains("*")) {
                            return true;
                        }
                        int whitelistIpInt = NetworkUtils
                                .ipToInt(InetAddress.getByName(dr.getIpAddress().replace("*", "0")));

                        if (clientIpInt == whitelistIpInt) {
                            return true;
                        }
                    }
                } catch (UnknownHostException e) {
                    alerter.error(e);
                    return false;
                }

                return false;
            });
        } catch (Throwable t) {
            alerter.error(t);
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    /**
     * An empty passcode fails without a query. Otherwise it is Base64-decoded as UTF-8 and
     * compared for equality with activeDcAppPassword. Input that is not valid Base64 makes decode
     * throw, which surfaces as ActiveDirectConnectServiceException.
     */
    private boolean validatePasscode(String passcode, String tenantUuid)
            throws ActiveDirectConnectServiceException {
        try {
            if (StringUtils.isEmpty(passcode)) {
                return false;
            }

            String decodedPasscode = new String(Base64.getDecoder().decode(passcode), StandardCharsets.UTF_8);
            return (Boolean) new RunAsClosure() {
                @Override
                public <T> T execute()
                        throws Exception {
                    // The query runs as master and needs an enabled, non-deleted user holding the
                    // single role flagged isActiveDirectConnect. Any one such user is enough.
                    Role dcRole = gr.getSingleByAttribute(Role.class, null, new Object[] { "isActiveDirectConnect", true });
                    List<FilterCriterion> cris = new ArrayList<>();
                    cris.add(FilterCriterion.create("state", FilterCriterion.TYPE.EQ, User.STATE.ENABLED));
                    cris.add(FilterCriterion.create("isDeleted", FilterCriterion.TYPE.EQ, false));
                    cris.add(FilterCriterion.create("role", FilterCriterion.TYPE.EQ, dcRole));
                    cris.add(FilterCriterion.create("activeDcAppPassword", FilterCriterion.TYPE.EQ, decodedPasscode));

                    // The master tenant matches users with no tenant. Any other tenant id matches
                    // only users of that tenant, which is looked up by uuid.
                    if (MultitenancyInfoService.isMasterTenant(tenantUuid)) {
                        cris.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NULL));
                    } else {
                        Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);

                        cris.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NOT_NULL));
                        cris.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant));
                    }

                    List<User> userList = gr.getList(User.class, Filter.create(cris)).getList();

                    return !userList.isEmpty() ? (T) Boolean.TRUE : (T) Boolean.FALSE;
                }
            }.runAsMaster();

        } catch (Throwable t) {
            alerter.error(t);
            throw new ActiveDirectConnectServiceException(t);
        }
    }

}
