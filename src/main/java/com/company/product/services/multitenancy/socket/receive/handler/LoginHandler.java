/*
 * Authenticates a remote tenant that logs in over the socket and decides whether its connection is
 * kept. processMessage turns the raw message into a LoginRequest, checkUserAuthentication checks
 * the product version and credentials under the master-system identity, and createResponse wraps
 * the mapped result in a reply whose callback runs once sending is done. The callback records the
 * host and binds the connection to the tenant only when the reply was sent and the login
 * succeeded; every other outcome terminates the connection. Alarms and log lines go to the alerter
 * qualified as the MSP connection alerter.
 */
package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.msp.msp.event.RemoteTenantDisconnectedEvent;
import com.company.product.services.msp.msp.event.RemoteTenantIncompatibleVersionEvent;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.socket.receive.dto.LoginRequest;
import com.company.product.services.multitenancy.socket.receive.dto.LoginResponse;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;
import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.utils.SocketUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LoginHandler implements ReceiveRequestFromRemoteTenantIntegration {

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Override
    public ProcessMessageResponse processMessage(ProcessMessageRequest incomingRequest) {
        RequestInfo info = incomingRequest.getRequestInfo();
        try {
            // Round-tripping through the shared Gson instance turns whatever generic object the
            // message holds into the typed LoginRequest.
            String paramStr = SocketUtils.getSharedGsonInstance().toJson(incomingRequest.getMessage());
            LoginRequest request = SocketUtils.getSharedGsonInstance().fromJson(paramStr, LoginRequest.class);

            // These defaults describe a rejected login: if the message decodes to null, the reply
            // carries OTHERS with success false, and the callback then terminates the connection.
            String resultingTenantUuid = null;
            CheckUserAuthenticationResponse.RESULT result = CheckUserAuthenticationResponse.RESULT.OTHERS;
            boolean success = false;
            if (request != null) {
                alerter.l7info("services.msp.handler.login.request", info.getSourceHost(), info.getTenantUuid(), request.getUsername(), request.getProductVersion(), request.getClientType());

                CheckUserAuthenticationResponse checkResponse = checkUserAuthentication(request, info);
                result = checkResponse.getResult();
                // On success, the connection is later bound to the tenant UUID returned by the
                // check, not to the UUID the client sent.
                if (checkResponse.isOK()) {
                    success = true;
                    alerter.l7info("services.msp.handler.login.success", info.getSourceHost(), checkResponse.getTenantUuid(), checkResponse.getTenantId(), request.getUsername());
                    resultingTenantUuid = checkResponse.getTenantUuid();
                } else {
                    alerter.l7warn("services.msp.handler.login.failure", info.getSourceHost(), checkResponse.getTenantUuid(), checkResponse.getTenantId(), request.getUsername(), checkResponse.getResult(), checkResponse.getReason());
                }
            }
            return createResponse(resultingTenantUuid, success, result, info);
        } catch (Throwable t) {
            alerter.error(t);
            terminateConnection(info.getConnectionIdentifier());
            return new ProcessMessageResponse(null, null);
        }
    }

    /**
     * Runs the whole check under the master-system identity through RunAsClosure and casts the
     * generic result back to the response type.
     */
    private CheckUserAuthenticationResponse checkUserAuthentication(LoginRequest request, RequestInfo info) throws Exception {
        return (CheckUserAuthenticationResponse) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {

                String mtVersion = VersionService.getProductVersion().getShortVersion();
                // Any non-zero comparison, whether the client is newer or older, is treated as
                // incompatible; the comparison is always computed but is only used when a tenant
                // is found.
                int versionCheck = VersionComparator.compare(mtVersion, request.getProductVersion());

                String tenantUuid = info.getTenantUuid();
                TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(tenantUuid);
                // The connection's tenant UUID takes precedence; the UUID in the login body is the
                // fallback, and it also becomes the UUID passed to the credential check.
                if(tenantInfo == null) {
                    tenantUuid = request.getUuid();
                    tenantInfo = multitenancyInfoService.getTenantInfo(request.getUuid());
                }

                if(tenantInfo != null) {
                    // Existing alarms for the tenant are removed on every login attempt, before
                    // any new one is raised.
                    alerter.removeAlarmsByLRParam(tenantInfo.getTenantId(), ResourceConstants.TYPE.TENANT.getTypeUuid());

                    // A version mismatch fails without checking credentials: local 5.2 against a
                    // client reporting 5.1 yields INCOMPATIBLE. When no tenant was found, this
                    // check is skipped and the credential check alone decides.
                    if(versionCheck != 0) {
                        alerter.alarmWarning(EventConstants.SOURCE.MT, new RemoteTenantIncompatibleVersionEvent(tenantInfo.getTenantId(), tenantInfo.getName()));
                        // A disconnected alarm that has not been dismissed is cleared at the same
                        // time as the incompatibility warning is raised.
                        if(alerter.existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(), tenantInfo.getTenantId(), RemoteTenantDisconnectedEvent.class)) {
                            alerter.clearAlarmsForItemByLParamAndType(tenantInfo.getTenantId(), ResourceConstants.TYPE.TENANT, RemoteTenantDisconnectedEvent.class);
                        }
                        return (T) CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.INCOMPATIBLE);
                    }
                }

                // Credentials are checked against the resolved tenant UUID, together with the
                // single-tenant UUID and the source host.
                CheckUserAuthenticationRequest checkRequest = new CheckUserAuthenticationRequest()
                        .setStUuid(request.getStUuid())
                        .setTenantUuid(tenantUuid)
                        .setUsername(request.getUsername())
                        .setPassword(request.getPassword())
                        .setSourceHost(info.getSourceHost());

                return (T) multitenancyService.checkUserAuthentication(checkRequest);
            }
        }.runAsMasterSystem();
    }

    private ProcessMessageResponse createResponse(final String tenantUuid, boolean success, CheckUserAuthenticationResponse.RESULT result, RequestInfo info) {
        LoginResponse response = new LoginResponse(DtoHelperService.convertTo(LoginResponse.RESULT.class, result));
        // The callback receives whether the reply was actually sent, so a successful login whose
        // reply failed to send still terminates the connection; tenantUuid is null whenever
        // success is false.
        return new ProcessMessageResponse(response, messageSent -> {
            if (messageSent && success) {
                try {
                    allowConnection(info.getConnectionIdentifier(), info.getSourceHost(), tenantUuid);
                } catch (MspServiceException e) {
                    // A failure while binding is only logged; the connection is neither terminated
                    // nor retried here.
                    alerter.error(e);
                }
            } else {
                terminateConnection(info.getConnectionIdentifier());
            }
        });
    }


    /**
     * First updates the tenant's last used address under the master-system identity, then
     * associates the connection identifier with the tenant.
     */
    private void allowConnection(String connectionIdentifier, final String host, final String tenantUuid) throws MspServiceException {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                multitenancyService.updateLastUsedAddress(tenantUuid, host);
            }
        }.runAsMasterSystemNoException();
        remoteTenantConnectionInfoService.associateConnectionWithTenant(connectionIdentifier, tenantUuid);
    }

    private void terminateConnection(String connectionIdentifier) {
        remoteTenantConnectionInfoService.terminateConnection(connectionIdentifier);
    }
}
