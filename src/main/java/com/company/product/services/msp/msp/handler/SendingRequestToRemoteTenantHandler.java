/*
 * Sends one request to a remote tenant by filling in the hooks of SendingMessageCallHandler. The
 * base class receives the request data, expected return class, action method and wait time; this
 * class supplies the proxy module, the output stream looked up by tenant UUID, exception logging,
 * a warning for requests at or above a duration threshold, and optional logging of outgoing bytes.
 * The debug flags are static, so setDebugMode changes logging for every handler at once.
 */
package com.company.product.services.msp.msp.handler;

import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.sending.SendingMessageCallHandler;

import java.io.ObjectOutputStream;

public class SendingRequestToRemoteTenantHandler extends SendingMessageCallHandler {
    /**
     * Slow-request threshold: 20000 if isProductionMode() is true when the class loads, otherwise
     * 5000, and fixed after that.
     */
    private static final int MAX_REQUEST_DURATION = VersionService.isProductionMode() ? 20000 : 5000;
    private final Alerter alerterSocketRequest;
    private ProxyModule proxyModule;
    private String tenantUuid;
    /**
     * volatile so a change made by setDebugMode is seen by sending threads without locking.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logApiRequestsInDebugMode = false;

    public SendingRequestToRemoteTenantHandler(String tenantUuid, ProxyModule proxyModule, RemoteCall requestData, Class returnedClass, String actionMethod, int maxWaitTime, Alerter alerterSocketRequest) {
        super(requestData, returnedClass, actionMethod, maxWaitTime);
        this.proxyModule = proxyModule;
        this.tenantUuid = tenantUuid;
        this.alerterSocketRequest = alerterSocketRequest;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <P extends ProxyModule> P getProxyModule() {
        return (P) proxyModule;
    }

    @Override
    protected void logException(Throwable t) {
        proxyModule.errorException(t);
    }

    @Override
    protected void logRequestDuration(long threadId, long duration, String actionMethod) {
        if (duration >= MAX_REQUEST_DURATION) {
            // Example: with a 20000 threshold, a duration of 25000 logs the warning with duration,
            // action and thread id, while 19999 logs nothing.
            proxyModule.warn("services.msp.router.long.request", new Object[]{duration, actionMethod, threadId});
        }
    }

    @Override
    protected ObjectOutputStream getOut() {
        // The cast requires the proxy module given to the constructor to be an MspProxyModule, or
        // a ClassCastException is thrown here.
        return ((MspProxyModule) proxyModule).getOut(tenantUuid);
    }

    @Override
    protected void logOutgoingMessage(byte[] byteMsg, String messageId) {
        // Both flags must be true; debugMode alone logs nothing.
        if (debugMode && SendingRequestToRemoteTenantHandler.logApiRequestsInDebugMode) {
            // A null message is reported as length 0 followed by <empty>, instead of its bytes as
            // text.
            alerterSocketRequest.info(Lang.get("services.msp.outgoing.to.st", new Object[]{byteMsg == null ? "0"
                    : Integer.valueOf(byteMsg.length), messageId})
                    + (byteMsg == null ? "<empty>" : new String(byteMsg)));
        }
    }

    /**
     * Sets both static flags for all handlers; outgoing messages are logged only while both are
     * true.
     */
    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        SendingRequestToRemoteTenantHandler.debugMode = debugMode;
        SendingRequestToRemoteTenantHandler.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

}
