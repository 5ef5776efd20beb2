/*
 * Tracks the socket connections of remote tenants and routes the JSON requests they send to
 * integration handlers. A new socket enters the unauthenticated list through addNewHandler, which
 * also closes entries older than twenty seconds and caps how many there can be.
 * associateHandlerWithTenant later moves the handler into the map keyed by tenant uuid and closes
 * any earlier connection of that tenant. Replies go back through the output stream found by
 * connection identifier in either collection. Each collection is guarded by its own monitor, and
 * getOutByConnectionIdentifier nests connections before newConnections, so other code that holds
 * both must take them in that order to avoid deadlock.
 */
package com.company.product.services.msp.msp.socket;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.msp.msp.event.RemoteTenantDisconnectedEvent;
import com.company.product.services.msp.msp.event.RemoteTenantIncompatibleVersionEvent;
import com.company.product.services.msp.msp.event.RemoteTenantReconnectionFail;
import com.company.product.services.msp.msp.handler.RemoteTenantHandler;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.standalone.event.MSPIncompatibleVersionEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;
import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;
import com.company.product.services.multitenancy.socket.receive.handler.ReceiveRequestFromRemoteTenantIntegration;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.company.product.socket.utils.SocketUtils;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Thread managing multiple socket connections
 */
@Service
public class MspProxyModule extends ProxyModule {

    /**
     * Receives all warn, info and error output of this class, and raises and dismisses the tenant
     * alarms.
     */
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    /**
     * Kept apart from the connection alerter and used only to log the content of incoming and
     * outgoing messages.
     */
    @Autowired
    @Qualifier("AlerterSocketRequest")
    private Alerter alerterSocketRequest;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MultitenancyService multitenancyService;

    /**
     * Used only in alarmReconnectionFail to load the Tenant by uuid.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Counted after expired handlers are set aside, and checked before the new handler is added,
     * so the list can briefly hold one more than this.
     */
    private static final int MAX_CONNECTIONS_WITHOUT_AUTHENTICATION = 30;

    /**
     * Age after which an unauthenticated handler is closed; the age is checked only when another
     * new connection arrives.
     */
    private static final int MAX_DURATION_IN_NEW_STATE_SECONDS = 20;

    /* list of new established but not yet authenticated tenant connections */
    private final List<RemoteTenantHandler> newConnections = new ArrayList<>();

    /* map between tenant uuid and handler */
    private final Map<String, RemoteTenantHandler> connections = new HashMap<>();

    /**
     * The sending thread is started only in multitenancy mode; otherwise this method sets nothing
     * up.
     */
    @PostInitialize
    public void initialize() {
        if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
            setupThread("services.msp.thread.sending.request");
        }
    }

    @Override
    public void warn(final String msgKey, final Object...arguments) {
        alerter.l7warn(msgKey, arguments);
    }

    public void error(final String msgKey, final Object...arguments) {
        alerter.l7error(msgKey, arguments);
    }

    @Override
    public void info(final String msgKey, final Object...arguments) {
        alerter.l7info(msgKey, arguments);
    }

    @Override
    public void errorException(final Throwable ex) {
        alerter.error(ex);
    }

    public void handleHandshakeError(final String host, final Throwable ex) {
        // handshake errors are ignored
    }

    /**
     * Length and message id go through the localized key, and the raw message text is appended
     * after it.
     */
    protected void logIncomingMessage(final String messageId, final String message, final long messageLength) {
        alerterSocketRequest.info(
            Lang.get("services.msp.incoming.message", messageLength, messageId) +
            message
        );
    }

    /**
     * The parts are turned into one log entry so that their total data length and text can be
     * logged with the message id.
     */
    private void logOutgoingMessage(final OutgoingMessage message) {
        MessageUtils.LogEntry logEntry = MessageUtils.toLogEntry(message.getParts());

        alerterSocketRequest.info(
            Lang.get("services.msp.outgoing.message", logEntry.getDataLength(), message.getMessageId()) +
            logEntry.getText()
        );
    }

    /**
     * Only the first part is read and any further parts are ignored. Every Throwable, including
     * one from the integration, is logged by the catch at the end and never rethrown, and in that
     * case no reply is queued.
     */
    protected void processIncomingMessage(final ProcessIncomingMessageRequest request) {
        try {
            IncomingObject firstPart = request.getParts().get(0);

            switch (firstPart.getBlockType()) {
                case JSON:
                    // The blocks are joined into bytes, read as text and parsed with the shared
                    // Gson into a RemoteCall, whose action string picks the integration.
                    byte[] bytes = MessagePartBlockUtils.fromBlocks(firstPart.getData());
                    RemoteCall remoteCall = SocketUtils.getSharedGsonInstance().fromJson(new String(bytes), RemoteCall.class);
                    String type = remoteCall.getAction();
                        // The action string is converted to a
                        // ReceiveRequestFromRemoteTenantIntegration.TYPE constant, which keys the
                        // map of registered integrations.
                        ReceiveRequestFromRemoteTenantIntegration service = integrationLocatorService
                            .getIntegrations(ReceiveRequestFromRemoteTenantIntegration.class)
                            .get(DtoHelperService.convertTo(ReceiveRequestFromRemoteTenantIntegration.TYPE.class, type));

                        // Carries the tenant uuid that the message claims together with the host
                        // and connection id of the socket, so a reply can reach a socket that is
                        // not yet associated with a tenant.
                        RequestInfo requestInfo = new RequestInfo(
                            remoteCall.getTenantUuid(),
                            request.getSourceHost(),
                            request.getConnectionIdentifier()
                        );

                        ProcessMessageResponse response = service.processMessage(
                            new ProcessMessageRequest(
                                requestInfo,
                                remoteCall.getParameters()
                            )
                        );

                        // A null response, or a response with a null payload, sends nothing back.
                        // The reply reuses the incoming message id, and its callback runs once the
                        // write has finished.
                        if (response != null && response.getResponse() != null) {
                            OutgoingMessage message = new OutgoingMessage()
                                .setMessageId(request.getMessageId())
                                .setTargetStream(getOutByConnectionIdentifier(requestInfo.getConnectionIdentifier()))
                                .setParts(OutgoingMessageUtils.toOutgoingParts(response.getResponse(), true, false, null))
                                .setOnMessageWriteFinished(response.getCallback());

                            putMessageToOutgoingQueue(null, message);

                            // debugMode and logApiRequestsInDebugMode are inherited; outgoing
                            // messages are logged only when both are true.
                            if(debugMode && logApiRequestsInDebugMode) {
                                logOutgoingMessage(message);
                            }
                        }

                    break;

                // File parts are rejected; the exception is caught and logged below.
                case FILE_INFO:
                case FILE_DATA:
                    throw new FeatureNotSupportedException("file parts are not supported");

                default:
                    throw new FeatureNotSupportedException("unsupported part type: " + firstPart.getBlockType());
            }
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * Looks first among authenticated connections, then among new handlers whose tenant uuid is
     * already set. The two monitors are taken one after the other and never nested. Returns null
     * when neither collection has a match.
     */
    public ObjectOutputStream getOut(final String tenantUuid) {
        ObjectOutputStream out;
        synchronized (connections) {
            RemoteTenantHandler handler = connections.get(tenantUuid);

            out = handler != null ? handler.getOut() : null;
        }

        if(out == null) {
            synchronized (newConnections) {
                RemoteTenantHandler handler = newConnections.stream()
                    .filter(it -> tenantUuid.equals(it.getTenantUuid()))
                    .findFirst().orElse(null);

                out = handler != null ? handler.getOut() : null;
            }
        }

        return out;
    }

    /**
     * The first scan walks every value of the map linearly while holding both monitors,
     * connections first. If it finds nothing, the unauthenticated list is searched under its own
     * monitor. Returns null when no handler has the identifier.
     */
    public ObjectOutputStream getOutByConnectionIdentifier(final String connectionIdentifier) {
        ObjectOutputStream out;
        synchronized (connections) {
            synchronized (newConnections) {
                RemoteTenantHandler handler = connections.values().stream()
                    .filter(it -> connectionIdentifier.equals(it.getConnectionIdentifier()))
                    .findFirst().orElse(null);

                out = handler != null ? handler.getOut() : null;
            }
        }

        if(out == null) {
            synchronized (newConnections) {
                RemoteTenantHandler handler = newConnections.stream()
                    .filter(it -> connectionIdentifier.equals(it.getConnectionIdentifier()))
                    .findFirst().orElse(null);

                out = handler != null ? handler.getOut() : null;
            }
        }

        return out;
    }

    /**
     * Example: with 31 new handlers of which 2 are older than 20 seconds, 29 are counted, which is
     * not over 30, so the handler is added and the 2 old ones are closed afterwards. With 31
     * handlers and none expired, the method throws. A rejected handler is neither added nor closed
     * here.
     */
    public void addNewHandler(final RemoteTenantHandler remoteTenantHandler) throws MspServiceException {
        List<RemoteTenantHandler> toTerminate = null;
        try {
            synchronized (newConnections) {
                /*
                    if there are some new connections with longer timeout - just close them
                 */
                if (!newConnections.isEmpty()) {
                    // A handler created before this instant has spent more than
                    // MAX_DURATION_IN_NEW_STATE_SECONDS unauthenticated.
                    DateTime deadline = DateTime.now().minusSeconds(MAX_DURATION_IN_NEW_STATE_SECONDS);

                    for (RemoteTenantHandler handler : newConnections) {
                        if (handler.getCreated().isBefore(deadline)) {
                            if(toTerminate == null) {
                                toTerminate = new ArrayList<>();
                            }

                            toTerminate.add(handler);
                        }
                    }
                }

                // don't allow too many non-authenticated connections
                if (newConnections.size() - (toTerminate == null ? 0 : toTerminate.size()) > MAX_CONNECTIONS_WITHOUT_AUTHENTICATION) {
                    throw new MspServiceException(Lang.get("services.msp.thread.too.many.new.connections", MAX_CONNECTIONS_WITHOUT_AUTHENTICATION));
                }

                newConnections.add(remoteTenantHandler);
            }
        } finally {
            // Runs even when the limit exception is thrown, so expired handlers are still closed,
            // and it runs after the monitor is released so sockets are not closed while the list
            // is locked. terminateNewHandler looks each handler up again and skips any that
            // another thread has already removed.
            if(toTerminate != null) {
                // terminate any too long "not-mapped" connections with the deadline
                toTerminate.forEach((h) -> terminateNewHandler(h.getConnectionIdentifier()));
            }
        }
    }

    /**
     * This is first time when the tenant is authenticated and associated with the {@link RemoteTenantHandler}. If
     * there is one already present in the collection the old one will be closed.
     *
     * @param connectionIdentifier temporary id of the new connection
     * @param tenantUuid remote tenant uuid
     * @throws MspServiceException if the new connection cannot be found
     */
    public void associateHandlerWithTenant(final String connectionIdentifier, final String tenantUuid) throws MspServiceException {
        // The handler is taken out of the new list before the map is locked, so it is never in
        // both collections; a handler that has already expired or been terminated makes the method
        // throw.
        RemoteTenantHandler foundHandler = getAndRemoveHandlerFromNewList(connectionIdentifier);

        if (foundHandler == null) {
            throw new MspServiceException(Lang.get("services.msp.thread.cannot.find.the.new.connection"));
        } else {
            synchronized (connections) {

                // tenant can have only one active connection
                RemoteTenantHandler existingHandler = connections.get(tenantUuid);
                // terminateHandler enters the connections monitor again (Java monitors are
                // reentrant), removes the old handler and closes it while this lock is still held.
                if (existingHandler != null) {
                    alerter.l7info("services.msp.thread.already.has.connection",
                        tenantUuid,
                        existingHandler.getPeerHost(),
                        existingHandler.getConnectionIdentifier(),
                        existingHandler.getName(),
                        existingHandler.getCreated()
                    );

                    // just close the old one
                    terminateHandler(tenantUuid);
                }

                // The uuid is set before the handler is published in the map, so getOut and later
                // lookups see an associated handler.
                foundHandler.setTenantUuid(tenantUuid);

                connections.put(tenantUuid, foundHandler);
            }

            // this connection is ok, we can clear alerts
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    multitenancyService.clearAlarmsForTenant(tenantUuid);

                    return null;
                }
            }.runAsMasterSystemNoException();
        }
    }

    /**
     * Terminates a socket that has no associated tenant in the connected map
     *
     * @param connectionIdentifier socket to terminate
     */
    public void terminateNewHandler(final String connectionIdentifier) {
        // The connection is closed first and then the handler thread is interrupted; an unknown
        // identifier does nothing.
        RemoteTenantHandler foundHandler = getAndRemoveHandlerFromNewList(connectionIdentifier);
        if (foundHandler != null) {
            foundHandler.terminateConnection();
            foundHandler.interrupt();
        }
    }

    /**
     * Terminates a socket associated with specific tenant
     *
     * @param tenantUuid uuid of the remote tenant
     */
    public void terminateHandler(final String tenantUuid) {
        // The handler is removed under the lock and closed outside it, unless the caller already
        // holds the monitor, as associateHandlerWithTenant does.
        RemoteTenantHandler foundHandler;
        synchronized (connections) {
            foundHandler = connections.remove(tenantUuid);
        }

        if (foundHandler != null) {
            foundHandler.terminateConnection();
            foundHandler.interrupt();
        }
    }

    /**
     * Removes and returns the first handler with a matching identifier, or null.
     * connectionIdentifier must not be null, since equals is called on it.
     */
    private RemoteTenantHandler getAndRemoveHandlerFromNewList(final String connectionIdentifier) {
        RemoteTenantHandler foundHandler = null;
        synchronized (newConnections) {
            Iterator<RemoteTenantHandler> iterator = newConnections.iterator();

            while (iterator.hasNext()) {
                RemoteTenantHandler handler = iterator.next();
                if (connectionIdentifier.equals(handler.getConnectionIdentifier())) {

                    foundHandler = handler;
                    iterator.remove();
                    break;
                }
            }
        }

        return foundHandler;
    }

    /**
     * Only associated tenants count; a connection still in the unauthenticated list gives false.
     */
    public boolean isConnected(final String tenantUuid) {
        synchronized (connections) {
            return connections.containsKey(tenantUuid);
        }
    }

    /**
     * Raise an alarm if a previously connected tenant fails to reconnect. If a reconnection alarm is
     * already pending, the pending reconnection and incompatible version alarms are dismissed instead.
     *
     * @param tenantUuid tenant uuid
     */
    public void alarmReconnectionFail(final String tenantUuid) {
        // An unknown tenant does nothing. If any undismissed reconnection-fail alarm exists, this
        // check is not limited to this tenant, and all reconnection-fail and incompatible-version
        // alarms are dismissed. Otherwise an alarm is raised only for a tenant that has connected
        // before. Errors are logged both inside and outside the closure.
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    try {
                        Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
                        if (tenant == null) {
                            return null;
                        }

                        // A null last used address means the tenant has never connected, so a
                        // failed connection is not treated as a lost one.
                        boolean hasConnectionBefore = tenant.getRemoteTenantInfo().getLastUsedAddress() != null;

                        if (alerter.existNotDismissed(RemoteTenantReconnectionFail.class)) {
                            alerter.dismissAlarmsWithName(RemoteTenantReconnectionFail.class, MSPIncompatibleVersionEvent.class);
                        } else if (hasConnectionBefore && !alerter.existNotDismissed(RemoteTenantReconnectionFail.class)) {
                            // has connection before
                            alerter.alarmWarning(
                                EventConstants.SOURCE.MT, new RemoteTenantReconnectionFail(tenant.getId(), tenant.getName())
                            );
                        }
                    } catch (Throwable e) {
                        alerter.error(e);
                    }

                    return null;
                }
            }.runAsMasterSystemNoException();
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * Alarm that we lost connection with remote tenant
     * @param tenantUuid tenant uuid
     */
    public void alarmConnectionDisconnectedByST(final String tenantUuid) {
        // Tenants unknown to multitenancyInfoService are skipped before any alarm work is done.
        TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(tenantUuid);
        if (tenantInfo == null) {
            return;
        }

        new RunAsClosure() {

            @Override
            public <T> T execute() {
                try {
                    // The check is limited to this tenant's resource. If the check itself throws,
                    // the error is logged and execution falls through, so the disconnect alarm is
                    // still raised.
                    if(alerter.existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(),  tenantInfo.getTenantId(), RemoteTenantIncompatibleVersionEvent.class)) {
                        // No need to send alarm for remote tenant if there is pending alarm with remote tenant service package incompatible version
                        return null;
                    }
                } catch (Throwable e) {
                    alerter.error(e);
                }

                alerter.alarmWarning(EventConstants.SOURCE.MT, new RemoteTenantDisconnectedEvent(tenantInfo.getTenantId(), tenantInfo.getName()));

                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Get all connected remote tenants uuid
     *
     * @return set of tenants uuid
     */
    public Set<String> getAllConnectedTenantUuids() {
        // The keys are copied while the monitor is held, so callers can iterate the result without
        // locking and without seeing later changes.
        synchronized (connections) {
            return new HashSet<>(connections.keySet());
        }
    }
}
