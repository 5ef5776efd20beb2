/*
 * Connects a standalone installation to its MSP server over a socket. When multitenancy mode is
 * off, it starts the thread that sends requests. It parses each incoming JSON remote call and
 * hands it to a handler thread. It also sends login and ping requests built from the stored
 * MSPInfo record through the base class's outgoing queue. Login results and disconnects raise or
 * dismiss alarms and update shared flags on StandaloneSocketConnectionService: manual shutdown,
 * tenant disabled and last state. Each of these paths needs an MSPInfo record to exist, because
 * getMspInfo reads it before building a message.
 */
package com.company.product.services.msp.standalone.socket;

import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.event.MSPChangeCertificateDisconnectEvent;
import com.company.product.services.msp.standalone.event.MSPChangeCredentialDisconnectEvent;
import com.company.product.services.msp.standalone.event.MSPDisabledEvent;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.event.MSPIncompatibleVersionEvent;
import com.company.product.services.msp.standalone.handler.ReceivingRequestFromMspHandler;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.socket.receive.dto.LoginRequest;
import com.company.product.services.multitenancy.socket.receive.dto.LoginResponse;
import com.company.product.services.multitenancy.socket.receive.dto.PingRequest;
import com.company.product.services.multitenancy.socket.receive.handler.ReceiveRequestFromRemoteTenantIntegration;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.MessageResponseHandler;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.utils.IncomingMessageUtils;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.company.product.socket.utils.SocketUtils;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class StandaloneProxyModule extends ProxyModule {

    @Autowired
    @Getter
    private GenericResolver gr;

    @Autowired
    @Getter
    private RemotingSupportService remotingSupportService;

    @Autowired
    @Getter
    private StandaloneSocketConnectionService standaloneSocketConnectionService;

    @Autowired
    @Getter
    private MspService mspService;

    /**
     * Three alerters are used. This one is for the alarm checks and dismissals around login and
     * disconnect, alerterSocketRequest logs request traffic, and alerterMsp takes log output and
     * connection alarms.
     */
    @Autowired
    @Getter
    @Qualifier("AlerterMt")
    private Alerter alerter;

    @Autowired
    @Getter
    @Qualifier("AlerterSocketRequest")
    private Alerter alerterSocketRequest;

    @Autowired
    @Getter
    @Qualifier("AlerterMSPConnection")
    private Alerter alerterMsp;

    @Autowired
    @Getter
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * The sending thread starts only when multitenancy mode is disabled. Any Throwable from setup
     * is wrapped in MspServiceException, so a startup failure reaches the initializer as a checked
     * exception.
     */
    @PostInitialize
    public void initialize() throws MspServiceException {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            try {
                setupThread("services.st.thread.sending.request");
            } catch (final Throwable t) {
                throw new MspServiceException(t);
            }
        }
    }

    /**
     * The logging hooks of the base class all go to alerterMsp, through l7 keys for messages or
     * its error method for throwables.
     */
    @Override
    public void warn(final String key, final Object... arguments) {
        alerterMsp.l7warn(key, arguments);
    }

    public void error(final String key, final Object... arguments) {
        alerterMsp.l7error(key, arguments);
    }

    @Override
    public void info(final String key, final Object... arguments) {
        alerterMsp.l7info(key, arguments);
    }

    @Override
    public void errorException(final Throwable t) {
        alerterMsp.error(t);
    }

    /**
     * Raises the disconnected alarm as master system, using the throwable's message as detail, so
     * throwable must not be null.
     */
    public void handleHandshakeError(final String mspHost, final Throwable throwable) {
        new RunAsClosure() {

            @Override
            public <T> T execute() {
                alerterMsp.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisconnectedEvent(mspHost, throwable.getMessage()));
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * The localized prefix carries the message length and id, and the raw message body is appended
     * after it.
     */
    protected void logIncomingMessage(final String messageId, final String message, final long messageLength) {
        alerterSocketRequest.info(Lang.get("services.st.request.from.msp", messageLength, messageId) + message);
    }

    /**
     * Only the first part decides how the message is handled. An empty parts list, a failed cast
     * or bad JSON all end in the catch below: they are logged and not rethrown, so the socket
     * reader carries on.
     */
    protected void processIncomingMessage(final ProcessIncomingMessageRequest request) {
        try {
            final List<IncomingPart> parts = request.getParts();
            final IncomingObject firstPart = (IncomingObject) parts.get(0);
            switch (firstPart.getBlockType()) {
                case FILE_DATA:
                case FILE_INFO:
                    throw new FeatureNotSupportedException("file parts is not supported");
                case JSON:
                    final byte[] firstPartBlocks = MessagePartBlockUtils.fromBlocks(firstPart.getData());
                    // new String uses the platform default charset to turn the joined block bytes
                    // into JSON text.
                    final RemoteCall remoteCall = SocketUtils.getSharedGsonInstance().fromJson(new String(firstPartBlocks), RemoteCall.class);
                    // The handler runs on its own thread, so this method returns at once and the
                    // socket can read the next message while the call is being answered.
                    final ReceivingRequestFromMspHandler responseThread = new ReceivingRequestFromMspHandler(request.getMessageId(), remoteCall,
                            this, standaloneSocketConnectionService, remotingSupportService, alerterSocketRequest);
                    responseThread.start();
                    // note: this thread runs the request while the socket can serve another request
                    // we call the remote api and return result at same message-id
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported part type: " + firstPart.getBlockType());
            }
        } catch (final Throwable t) {
            alerterMsp.error(t);
        }
    }

    /**
     * Builds a login request from the stored record, the client type and the product's short
     * version. The reply arrives later in the callback. A reply that is not a LoginResponse, or
     * any exception in the callback, leads to disconnect.
     */
    public void sendAuthenticationData() throws Exception {
        final MSPInfo mspInfo = getMspInfo();

        final LoginRequest loginRequest = new LoginRequest(mspInfo.getUuid(), mspInfo.getStUuid(), LoginRequest.CLIENT_TYPE.SINGLE_TENANT_DIRECTOR,
                mspInfo.getUsername(), mspInfo.getPassword(), VersionService.getProductVersion().getShortVersion());

        sendExtraRequest(ReceiveRequestFromRemoteTenantIntegration.TYPE.LOGIN, loginRequest, request -> {
            try {
                final IncomingMessageUtils.MessageWrapper wrappedMessage = IncomingMessageUtils.fromIncomingParts(request.getParts(), LoginResponse.class);
                // instanceof is also false when the wrapped message is null, which sends a null
                // reply down the failure path.
                if (wrappedMessage.getMessage() instanceof LoginResponse) {
                    final LoginResponse loginResponse = (LoginResponse) wrappedMessage.getMessage();
                    processAuthenticationResponse(loginResponse);
                } else {
                    handleSendAuthenticationDataFailure();
                }
            } catch (final Throwable t) {
                alerterMsp.error(t);
                handleSendAuthenticationDataFailure();
            }
        });
    }

    /**
     * OK and SUCCESS_AUTHORIZATION both count as success. INCOMPATIBLE and every other result
     * disconnect, and INCOMPATIBLE first raises its own alarm.
     */
    private void processAuthenticationResponse(final LoginResponse loginResponse) throws Exception {
        switch (loginResponse.getResult()) {
            case OK:
            case SUCCESS_AUTHORIZATION:
                handleSendAuthenticationDataSuccess();
                break;
            case INCOMPATIBLE:
                final MSPInfo mspInfo = getMspInfo();
                new RunAsClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPIncompatibleVersionEvent(mspInfo.getHost()));
                        // Clearing the disconnected and disabled alarms leaves the
                        // incompatible-version alarm as the only connection alarm shown for this
                        // failure.
                        if (alerter.existNotDismissed(MSPDisconnectedEvent.class)) {
                            alerter.dismissAlarmsWithName(MSPDisconnectedEvent.class);
                        }
                        if (alerter.existNotDismissed(MSPDisabledEvent.class)) {
                            alerter.dismissAlarmsWithName(MSPDisabledEvent.class);
                        }
                        return null;
                    }
                }.runAsMasterSystemNoException();

                handleSendAuthenticationDataFailure();
                break;
            default:
                handleSendAuthenticationDataFailure();
                break;
        }
    }

    /**
     * After a successful login, all five MSP connection alarm types are dismissed, whichever of
     * them were raised.
     */
    private void handleSendAuthenticationDataSuccess() {
        new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
                alerterMsp.dismissAlarmsWithName(MSPDisconnectedEvent.class, MSPChangeCertificateDisconnectEvent.class, MSPChangeCredentialDisconnectEvent.class,
                        MSPDisabledEvent.class, MSPIncompatibleVersionEvent.class);

                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Disconnecting is the single reaction to every login failure, including an exception thrown
     * while handling the reply.
     */
    private void handleSendAuthenticationDataFailure() {
        standaloneSocketConnectionService.disconnect(alerter, settingsService);
    }

    /**
     * The handler is null, so no callback runs for the ping's reply.
     */
    public void sendPingData() throws Exception {
        sendExtraRequest(ReceiveRequestFromRemoteTenantIntegration.TYPE.PING, new PingRequest(), null);
    }

    /**
     * Wraps param in a RemoteCall with the tenant uuid, the type name as action and an empty
     * method. A random UUID becomes the message id, and the target is the connection's current
     * output stream. Failures are logged, not thrown, so callers see no exception from here.
     */
    public void sendExtraRequest(final ReceiveRequestFromRemoteTenantIntegration.TYPE type, final Object param, final @N MessageResponseHandler handler) {
        try {
            final MSPInfo mspInfo = getMspInfo();

            final RemoteCall request = new RemoteCall() //
                    .setTenantUuid(mspInfo.getUuid()) //
                    .setAction(type.name()) //
                    .setMethod("") //
                    .setParameters(param);

            final OutgoingMessage message = new OutgoingMessage().setMessageId(UUID.randomUUID().toString())
                    .setParts(OutgoingMessageUtils.toOutgoingParts(request, true, false, null)).setTargetStream(standaloneSocketConnectionService.getOut());

            // Both flags must be set. The request is serialized a second time with the shared Gson
            // instance only to log its byte length and text.
            if (debugMode && logApiRequestsInDebugMode) {
                final byte[] requestBytes = SocketUtils.getSharedGsonInstance().toJson(request).getBytes();
                alerterSocketRequest.info(Lang.get("services.st.request.to.msp", requestBytes.length, message.getMessageId()) + new String(requestBytes));
            }

            putMessageToOutgoingQueue(handler, message);
        } catch (final Throwable t) {
            alerterMsp.error(t);
        }
    }

    /**
     * Reads the single MSPInfo record as master, with a null attribute, and casts the result
     * without a check.
     */
    private MSPInfo getMspInfo() throws Exception {
        final MSPInfo mspInfo = new RunAsClosure() {

            @Override
            public <T> T execute() {
                return (T) gr.getSingleByAttribute(MSPInfo.class, null);
            }
        }.runAsMaster();
        return mspInfo;
    }

    /**
     * Handles three cases. A credential or certificate change raises a change alarm, resets the
     * change flags, persists them and keeps the connection down. Otherwise, unless the MSP server
     * socket is restarting, it raises a disabled alarm and updates the flags. During a restart it
     * only logs a port-change warning.
     */
    public void alarmConnectionDisconnectedByMSP(final String mspHost) {
        new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
                MSPInfo mspInfo = mspService.getMSP();
                if (mspInfo.getIsUserCredentialChanged() || mspInfo.getIsNewSSLCertificateInstalled()) {
                    // When both change flags are set, the credential event is the one raised.
                    alerterMsp.alarmWarning(EventConstants.SOURCE.MSP, mspInfo.getIsUserCredentialChanged() ? new MSPChangeCredentialDisconnectEvent(mspHost)
                            : new MSPChangeCertificateDisconnectEvent(mspHost));

                    // The flags are reset and saved so that the next disconnect is not treated as
                    // another change.
                    mspInfo.resetMSPInfoChanged();
                    gr.save(mspInfo);

                    /* Keep the connection shut down so it is not re-established; the user reconnects manually. */

                    standaloneSocketConnectionService.setConnectionShutdownManually(true);
                    standaloneSocketConnectionService.updateLastStateSetting(false, alerter, settingsService);
                } else if (!standaloneSocketConnectionService.isMSPServerSocketRestart()) {
                    // No disabled alarm is added while a disabled or incompatible-version alarm is
                    // still undismissed, so alarms do not pile up on repeated disconnects.
                    if (!alerter.existNotDismissed(MSPDisabledEvent.class) && !alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
                        alerterMsp.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisabledEvent(mspHost));
                    }
                    /*
                     * Only set the manual-shutdown flag if it is not already set
                     */
                    if (!standaloneSocketConnectionService.isConnectionShutdownManually()) {
                        // With the flag unset, tenantDisabled true makes the shutdown manual and
                        // false leaves it automatic. A flag that is already true is never cleared
                        // here.
                        standaloneSocketConnectionService.setConnectionShutdownManually(standaloneSocketConnectionService.isTenantDisabled());
                    }
                    // tenantDisabled is cleared after its value has been copied, so it affects
                    // only one disconnect.
                    standaloneSocketConnectionService.setTenantDisabled(false);
                    standaloneSocketConnectionService.updateLastStateSetting(false, alerter, settingsService);
                } else {
                    alerterMsp.l7warn("services.st.msp.changing.port");
                }

                return null;
            }
        }.runAsMasterSystemNoException();
    }

}
