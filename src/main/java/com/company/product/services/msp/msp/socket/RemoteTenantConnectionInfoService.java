/*
 * Runs the TLS server socket on which remote tenants connect, and sends method calls to them over
 * those connections. initializeListening starts a background thread that builds an SSL context
 * from a keystore, binds the port read from settings, and accepts connections until
 * shutdownMSPServer clears the listening flag and closes the socket. Each accepted socket gets its
 * own RemoteTenantHandler, which is registered with the proxy module. dispatchMethod packs the
 * call and any file arguments into a RemoteCall and runs it on a
 * SendingRequestToRemoteTenantHandler thread, returning a Future over that thread. The socket,
 * listening flag and state are static, so all instances share them under one lock.
 */
package com.company.product.services.msp.msp.socket;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.event.MspNotStartListeningAlarm;
import com.company.product.services.msp.msp.event.MspStartListeningConnectionEvent;
import com.company.product.services.msp.msp.event.MspStopListeningConnectionEvent;
import com.company.product.services.msp.msp.handler.RemoteTenantHandler;
import com.company.product.services.msp.msp.handler.SendingRequestToRemoteTenantHandler;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.shared.socket.dto.SocketCallMetadata;
import com.company.product.services.msp.shared.socket.dto.SocketUploadStreamInfo;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.WebUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RemoteTenantConnectionInfoService {
    /**
     * Owns every connection handler: registration, association with a tenant, termination and
     * lookup of connected tenants.
     */
    @Autowired
    private MspProxyModule mspProxyModule;
    /**
     * Logs connection-level messages, alarms and events, and errors caught in this class.
     */
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    /**
     * Used only for dispatched requests, where it is handed to each
     * SendingRequestToRemoteTenantHandler.
     */
    @Autowired
    @Qualifier("AlerterSocketRequest")
    private Alerter alerterSocketRequest;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Static, so one server socket is shared by every instance; each listenRemoteConnection run
     * replaces it, and it stays null until the first bind is tried.
     */
    private static SSLServerSocket MSP_SOCKET;
    /**
     * Guards binding, the listening flag and closing of MSP_SOCKET, so a shutdown cannot
     * interleave with a bind in progress.
     */
    private final static Object LOCK = new Object();
    /**
     * Keeps the accept loop in listenRemoteConnection running; set true only after a successful
     * bind and cleared by shutdownMSPServer.
     */
    private static boolean MSP_LISTENING = false;

    /**
     * Lifecycle of the server socket, changed only through updateMSPState: ESTABLISH_IN_PROGRESS
     * then RUNNING or ESTABLISH_FAILED on bind, and STOPPED or STOP_FAILED on shutdown.
     */
    public enum MSP_SOCKET_STATE {
        ABSENT,
        ESTABLISH_IN_PROGRESS,
        STOP_IN_PROGRESS,
        RUNNING,
        STOPPED,
        STOP_FAILED,
        ESTABLISH_FAILED,
    }

    /**
     * Volatile because the listening thread writes it while other threads read it in
     * isMSPSocketReadyForRestart and isRunningWith without the lock.
     */
    private static volatile MSP_SOCKET_STATE state = MSP_SOCKET_STATE.ABSENT;
    /**
     * As a regex this two-character string matches a newline character, so replaceAll with it
     * strips newlines from response text.
     */
    private static final String NEW_LINE = "\\n";

    /**
     * Does nothing unless multitenancy mode is on; otherwise it returns at once while the blocking
     * accept loop runs on a new thread.
     */
    public void initializeListening(boolean isCertificateChanged) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        // The thread body runs the closure as master and swallows exceptions through
        // runAsMasterNoException; any Throwable from reading the port or listening is also caught
        // and logged, so the thread ends quietly.
        Thread thread = new Thread(() -> new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                try {
                    // The port comes from settings on every call, so a changed setting takes
                    // effect on the next initializeListening.
                    Integer port = settingsService.getIntegerValue("system.msp.console.listening.port");
                    listenRemoteConnection(port, isCertificateChanged);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return null;
            }
        }.runAsMasterNoException());
        // Named from a localized message so the thread can be identified in the log lines that
        // print the thread name and id.
        thread.setName(Lang.get("services.msp.thread.listening"));
        thread.start();
    }

    /**
     * The author text only changes the log message; termination goes through the proxy module in
     * either case.
     */
    public void disconnectRemoteTenant(String tenantUuid, boolean fromMsp) {
        mspProxyModule.terminateHandler(tenantUuid);
        String author = Lang.get(fromMsp ? "services.msp.from.msp" : "services.msp.from.client");
        alerter.l7info("services.msp.disconnect.remote.tenant", tenantUuid, author);
    }

    /**
     * Terminates over a copy of the tenant list, so the loop does not walk the module's own
     * collection while handlers are ended. Any failure is logged, not thrown, so destroyMe can
     * still go on to shut down the server.
     */
    public void forceShutdownAllConnectionIfAny() {
        try {
            List<String> tenantUuids = new ArrayList<>(mspProxyModule.getAllConnectedTenantUuids());
            tenantUuids.forEach(mspProxyModule::terminateHandler);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Static so it can be called without an instance, with the caller's alerter used for state
     * logging.
     */
    public static void shutdownMSPServer(Alerter alerter) {
        // Signal the accept loop to stop, then close the server socket
        try {
            synchronized (LOCK) {
                // Cleared first so that, once accept fails on the closed socket, the accept loop
                // sees false and exits instead of calling accept again.
                MSP_LISTENING = false;
                long start = System.currentTimeMillis();
                // Spins for the full CommonConstants.MSP_WAITING_STOP_LISTENING interval while
                // holding LOCK, closing the socket whenever it is found open, so a bind that
                // cannot take the lock in the meantime is held off.
                while (System.currentTimeMillis() - start < CommonConstants.MSP_WAITING_STOP_LISTENING) {
                    if (!MSP_SOCKET.isClosed()) {
                        closeMspSocket();
                    }
                }
            }

            // Reached only if the wait loop finished without throwing; any exception instead
            // records STOP_FAILED.
            updateMSPState(MSP_SOCKET_STATE.STOPPED, alerter);
        } catch (Throwable t) {
            updateMSPState(MSP_SOCKET_STATE.STOP_FAILED, alerter);
            alerter.error(t);
        }
    }

    /**
     * True only while a socket exists and is not closed; unlike the state field, this reads the
     * socket itself.
     */
    public static boolean isMSPListening() {
        return MSP_SOCKET != null && !MSP_SOCKET.isClosed();
    }

    /**
     * Binds under LOCK, then runs the accept loop outside it, so shutdownMSPServer can take the
     * lock and close the socket while accept blocks. Whatever the outcome, the finally block logs
     * and raises a stop event with the thread's run time.
     */
    private void listenRemoteConnection(int port, boolean isCertificateChanged) {
        long threadStart = System.currentTimeMillis();
        try {
            // Checked again here because the mode may have changed between initializeListening and
            // the thread starting.
            if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return;
            }
            // Built outside the lock, since it may block while the keystore file is generated.
            SSLContext sslContext = createSSLContext(isCertificateChanged);
            // Create SSL server socket factory
            SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
            // Listen on specific port
            synchronized (LOCK) {
                try {
                    updateMSPState(MSP_SOCKET_STATE.ESTABLISH_IN_PROGRESS);
                    // Cleared before binding so the accept loop cannot run if this bind fails.
                    MSP_LISTENING = false;
                    // Replaces the shared socket; a failure leaves MSP_SOCKET as it was before,
                    // which the open check below looks at.
                    MSP_SOCKET = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port);
                    updateMSPState(MSP_SOCKET_STATE.RUNNING);
                } catch (Throwable t) {
                    // A failed bind records ESTABLISH_FAILED and raises an alarm for the port
                    // instead of throwing, so the code below still runs.
                    updateMSPState(MSP_SOCKET_STATE.ESTABLISH_FAILED);
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            alerter.alarmError(EventConstants.SOURCE.MT, new MspNotStartListeningAlarm(port));
                            return null;
                        }
                    }.runAsMasterSystemNoException();
                }
                // Tests the shared socket, not whether this bind succeeded, so a socket from an
                // earlier run that is still open also starts the loop.
                if (MSP_SOCKET != null && !MSP_SOCKET.isClosed()) {
                    alerter.l7info("services.msp.listening.connection.from.remote.tenant", Thread.currentThread().getName(), Thread.currentThread().getId(), port);
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            alerter.eventInfo(EventConstants.SOURCE.MT, new MspStartListeningConnectionEvent(port));
                            // A successful start clears any earlier MspNotStartListeningAlarm.
                            alerter.dismissAlarmsWithName(MspNotStartListeningAlarm.class, MspNotStartListeningAlarm.class);
                            return null;
                        }
                    }.runAsMasterSystemNoException();
                    // Set while still holding LOCK, so a shutdown that takes the lock afterwards
                    // always sees true and clears it.
                    MSP_LISTENING = true;
                }
            }

            // The flag is read without the lock; it ends the loop only after a blocking accept
            // returns or throws.
            while (MSP_LISTENING) {
                SSLSocket newSocket = null;
                try {
                    // Blocks until a client connects; closing MSP_SOCKET from shutdownMSPServer
                    // makes it throw SocketException, which is logged as a warning, and the loop
                    // then exits on the cleared flag.
                    newSocket = (SSLSocket) MSP_SOCKET.accept();
                    // acceptConnection returns false after failing to start a handler, and the
                    // socket is closed here so it does not stay open without an owner.
                    if (!acceptConnection(newSocket)) {
                        closeSocket(newSocket);
                    }
                } catch (SocketException se) {
                    alerter.l7warn("services.msp.stop.listening.connection.reason", Thread.currentThread().getName(), Thread.currentThread().getId(), se.toString());
                } catch (Throwable e) {
                    // newSocket may still be null if accept threw, which closeSocket accepts.
                    closeSocket(newSocket);
                    alerter.error(e);
                }
            }
        } catch (Throwable e) {
            alerter.error(e);
        } finally {
            // Duration covers the whole thread run, from before the SSL context was built until
            // the loop ended.
            final long duration = System.currentTimeMillis() - threadStart;
            alerter.l7info("services.msp.stop.listening.connection.from.remote.tenant.finish", Thread.currentThread().getName(), Thread.currentThread().getId(), port, duration);
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    alerter.eventInfo(EventConstants.SOURCE.MT, new MspStopListeningConnectionEvent(port, duration));
                    return null;
                }
            }.runAsMasterSystemNoException();
        }
    }

    /**
     * Null is ignored, and a close failure is logged, not thrown, so the accept loop keeps
     * running.
     */
    private void closeSocket(SSLSocket newSocket) {
        if (newSocket != null) {
            try {
                newSocket.close();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Takes LOCK again; Java monitors are reentrant, so the call from inside shutdownMSPServer's
     * synchronized block does not deadlock.
     */
    private static void closeMspSocket() {
        synchronized (LOCK) {
            try {
                if (MSP_SOCKET != null) {
                    MSP_SOCKET.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Builds the MSP keystore from the first server certificate and private key through
     * CertificateUtils, overwriting any existing file, which is why it warns when one exists.
     */
    private void generateKeyStoreFiles() throws Exception {
        File mspKeyStore = new File("tomcat/cert/.msp_keystore");
        if (mspKeyStore.exists()) {
            alerter.warn("Re-generate SSL context due to certificate has been changed");
        }
        CertificateUtils.createKeyStoreWith("tomcat", "<KEYSTORE_PASSWORD>", "tomcat/cert/.msp_keystore",
                PlatformConstants.CERT_SERVER[0], PlatformConstants.CERT_SERVER_PRIVATE[0], null, null);
        mspKeyStore = new File("tomcat/cert/.msp_keystore");
        // Polls every three seconds until the file appears, and waits without limit if it never
        // does.
        while (!mspKeyStore.exists()) {// waiting to finished created
            Thread.sleep(3000);
            mspKeyStore = new File("tomcat/cert/.msp_keystore");
        }
    }

    /**
     * Picks the keystore by WebUtils.isUsingApr: with it, the generated MSP keystore, which is
     * rebuilt when the certificate changed or when missing; without it, the first configured
     * keystore. The same store supplies both key and trust managers.
     */
    private SSLContext createSSLContext(boolean isCertificateChanged) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        boolean usingApr = WebUtils.isUsingApr();
        alerter.l7info("services.msp.create.ssl.context.from", usingApr ? "app" : "non-app");

        if (usingApr) {
            if (isCertificateChanged) {
                generateKeyStoreFiles();
            } else {
                File mspKeyStore = new File("tomcat/cert/.msp_keystore");
                if (!mspKeyStore.exists()) {
                    generateKeyStoreFiles();
                }
            }

        }
        // Both branches are read with the same password and as JKS, so either keystore must be in
        // that format.
        String keyStorePath = usingApr ? "tomcat/cert/.msp_keystore" : PlatformConstants.CERT_KEYSTORE[0];
        try (FileInputStream file = new FileInputStream(keyStorePath)) {
            keyStore.load(file, "<KEYSTORE_PASSWORD>".toCharArray());
            kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same keystore, so client certificates are checked against the
        // entries it holds.
        trustManagerFactory.init(keyStore);
        TrustManager[] tm = trustManagerFactory.getTrustManagers();
        KeyManager[] km = kmf.getKeyManagers();
        // Pinned to TLSv1.2 rather than a general TLS context.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(km, tm, new SecureRandom());

        return sslContext;
    }

    /**
     * Sets a read timeout, gives the connection a random UUID, then creates, initializes and
     * starts a RemoteTenantHandler before registering it. The handler is not yet tied to a tenant;
     * associateConnectionWithTenant does that later using the same identifier.
     */
    private boolean acceptConnection(SSLSocket accept) {
        try {
            int soTimeout = MultitenancyConstants.MSP_SERVER_SOCKET_TIMEOUT;
            // Applies to reads on this accepted socket only, not to the server socket's accept.
            accept.setSoTimeout(soTimeout);
            // Identify the connection (for example, remote address or host name) for administrator
            String tenantHostname = accept.getInetAddress().getHostAddress();
            // A random UUID identifies the connection
            String connectionIdentifier = UUID.randomUUID().toString();
            // Create RemoteTenantHandler
            RemoteTenantHandler remoteTenantHandler = new RemoteTenantHandler(connectionIdentifier, accept, mspProxyModule);
            // Initialize runs before start, and the handler is registered only after it has
            // started, so a failure at either step leaves nothing in the proxy module.
            remoteTenantHandler.initialize();
            // Start the handler and add it to proxy module
            remoteTenantHandler.start();
            mspProxyModule.addNewHandler(remoteTenantHandler);
            alerter.l7info("services.msp.accept.connection.from.remote.tenant", tenantHostname, soTimeout);
            return true;
        } catch (Throwable t) {
            // Any failure is logged and reported as false so the caller closes the socket.
            alerter.l7error("services.msp.error.when.accepting.connection", accept.toString());
            alerter.error(t);
            return false;
        }
    }

    /**
     * Links a connection, known so far only by the UUID from acceptConnection, to a tenant UUID
     * through the proxy module.
     */
    public void associateConnectionWithTenant(String connectionIdentifier, String tenantUuid) throws MspServiceException {
        mspProxyModule.associateHandlerWithTenant(connectionIdentifier, tenantUuid);
    }

    /**
     * Ends a connection by the identifier from acceptConnection, for use before it is associated
     * with a tenant.
     */
    public void terminateConnection(String connectionIdentifier) {
        mspProxyModule.terminateNewHandler(connectionIdentifier);
    }

    /**
     * maxWaitTime is passed unchanged to the request handler.
     */
    public Future<Object> dispatchMethod(String action, Method method, Object parameters, String tenantUuid, int maxWaitTime) throws MspServiceException {
        return doDispatchMethod(action, method, parameters, tenantUuid, maxWaitTime);
    }

    /**
     * Same as the overload above with a maxWaitTime of 0.
     */
    public Future<Object> dispatchMethod(String action, Method method, Object parameters, String tenantUuid) throws MspServiceException {
        return doDispatchMethod(action, method, parameters, tenantUuid, 0);

    }

    /**
     * Checks the connection first, then the caller's tenant, then builds the RemoteCall and starts
     * the handler thread. The returned Future wraps that thread; the handler itself does the
     * sending and stores the response.
     */
    private Future<Object> doDispatchMethod(String action, Method method, Object parameters, String tenantUuid, int maxWaitTime) throws MspServiceException {
        String userTenantUuid = AuthenticationInfoService.getCurrentTenantUuidOfUser();
        if (!mspProxyModule.isConnected(tenantUuid)) {
            throw new MspServiceException(Lang.get("services.msp.no.connection.to.remote.tenant", tenantUuid));
        }
        // Only a caller whose current tenant UUID is blank or "0" may dispatch to a remote tenant.
        if (StringUtils.isNotBlank(userTenantUuid) && !"0".equals(userTenantUuid)) {
            throw new MspServiceException(Lang.get("services.msp.tenant.not.access"));
        }
        try {
            // The request is built before the thread starts, so files are read into memory on the
            // caller's thread, and the log label is action plus method name, e.g. "users.list".
            SendingRequestToRemoteTenantHandler callHandler = new SendingRequestToRemoteTenantHandler(tenantUuid, mspProxyModule,
                    processRequestData(action, method.getName(), parameters, tenantUuid),
                    method.getReturnType(), action + "." + method.getName(), maxWaitTime, alerterSocketRequest);

            callHandler.start();

            // Each method reads the handler thread's state; nothing is stored in the Future
            // itself.
            return new Future<Object>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    // Cancels only a live handler with no response yet, and only by interrupt, so
                    // cancel(false) never stops anything.
                    if (callHandler.isAlive() && !callHandler.isResponseReady()) {
                        if (mayInterruptIfRunning) {
                            callHandler.interrupt();
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean isCancelled() {
                    // Reports the thread's interrupt flag, so it is true only while that flag is
                    // still set.
                    return callHandler.isInterrupted();
                }

                @Override
                public boolean isDone() {
                    // True once a response is stored, even if the thread is still alive.
                    return callHandler.isResponseReady();
                }

                @Override
                public Object get() throws InterruptedException, ExecutionException {
                    try {
                        // Waits without limit; a TimeoutException cannot come from a zero wait,
                        // but it is wrapped to fit the signature.
                        return get(0, null);
                    } catch (TimeoutException e) {
                        throw new ExecutionException(e);
                    }
                }

                @Override
                public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    Object trueObjectResponse = null;
                    try {
                        // callHandler.join(timeToWait) waits up to timeToWait ms for the handler
                        // thread to end, or without limit when timeToWait is 0. A handler still
                        // running without a response after that times out. A positive timeout
                        // with a unit becomes milliseconds, e.g. 2 SECONDS gives 2000; otherwise
                        // timeToWait is 0.
                        long timeToWait = timeout > 0 && unit != null ? unit.toMillis(timeout) : 0;
                        callHandler.join(timeToWait);
                        // A thread that ended without a response does not time out; its response,
                        // possibly null, is returned below.
                        if (callHandler.isAlive() && !callHandler.isResponseReady()) {
                            throw new TimeoutException();
                        }
                        trueObjectResponse = callHandler.getResponse();
                        // A file response is wrapped so the temporary file is deleted once the
                        // caller's transfer completes, unless it was already deleted.
                        if (trueObjectResponse instanceof File) {
                            final File finalTrueObjectResponse = (File) trueObjectResponse;
                            trueObjectResponse = new FileResponse((File) trueObjectResponse) {
                                @Override
                                public void complete(boolean success, boolean wasDeleted) {
                                    if (!wasDeleted) {
                                        FileUtils.deleteQuietly(finalTrueObjectResponse);
                                    }
                                }
                            };
                        } else if (trueObjectResponse instanceof Throwable) {
                            // A Throwable sent back by the remote tenant becomes a
                            // MultitenancyServiceException, which the catch below wraps in
                            // ExecutionException.
                            throw new MultitenancyServiceException((Throwable) trueObjectResponse);
                        } else if (trueObjectResponse instanceof ErrorRuntimeObject) {
                            // Raw response text that could not be parsed is logged, stripped of
                            // newlines and parsed again as a JsonObject, which is returned if that
                            // succeeds.
                            ErrorRuntimeObject errorWrapResponse = (ErrorRuntimeObject) trueObjectResponse;
                            alerter.l7warn("services.msp.parse.response.error", tenantUuid, action + "." + method.getName(), errorWrapResponse.getT().toString());
                            trueObjectResponse = errorWrapResponse.getResponseText().replaceAll(NEW_LINE, "");
                            try {
                                trueObjectResponse = SerializationUtils.getSharedGsonInstance().fromJson((String) trueObjectResponse, JsonObject.class);
                            } catch (Throwable t) {
                                throw new MspServiceException(t);
                            }
                        }
                        // Passes the handler's custom file name to the current call's metadata
                        // when one is present.
                        if (CallContext.getCallMetadata() != null) {
                            CallContext.getCallMetadata().setResponseCustomFileName(callHandler.getResponseCustomFileName());
                        }
                        return trueObjectResponse;
                    } catch (TimeoutException | InterruptedException t) {
                        throw t;
                    } catch (Throwable t) {
                        // A file response is deleted on any other failure, so a temporary file is
                        // not left behind when the caller never gets it.
                        if (trueObjectResponse instanceof File) {
                            FileUtils.deleteQuietly((File) trueObjectResponse);
                        }
                        throw new ExecutionException(t);
                    }
                }
            };
        } catch (Throwable t) {
            // Any failure while building the request or starting the thread becomes a
            // MspServiceException.
            throw new MspServiceException(t);
        }
    }

    public boolean isConnected(String tenantUuid) {
        return mspProxyModule.isConnected(tenantUuid);
    }

    public Collection<String> getConnectedTenantUuids() {
        return mspProxyModule.getAllConnectedTenantUuids();
    }

    /**
     * File arguments are replaced by their bytes with names recorded in fileMaps, and uploads from
     * the call metadata become streams. bytesMap is used only to reuse bytes already read, keyed
     * by original file name; it is not sent itself.
     */
    private RemoteCall processRequestData(String action, String methodName, Object parameters, String tenantUuid) {
        Map<Integer, Object> fileMaps = new HashMap<>();
        Map<String, byte[]> bytesMap = new HashMap<>();
        List<SocketUploadStreamInfo> streams = new ArrayList<>();
        Object params = getParameters(parameters, fileMaps, bytesMap);
        processFromCallMetadata(streams, bytesMap);

        RemoteCall remoteCall = new RemoteCall()
                .setAction(action)
                .setMethod(methodName)
                .setParameters(params)
                .setTenantUuid(tenantUuid)
                .setSocketCallMetadata(new SocketCallMetadata()
                        .setFileMaps(fileMaps)
                        .setStreams(streams));

        return remoteCall;
    }

    /**
     * Returns the input unchanged unless it is an Object[] with at least one File or File[]. For
     * example, ["x", a.txt] becomes ["x", bytes of a.txt] with fileMaps {1: "a.txt"}. The array is
     * changed in place, so the caller's array is altered too.
     */
    private Object getParameters(Object originalParameters, Map<Integer, Object> fileMaps, Map<String, byte[]> bytesMap) {
        if (!(originalParameters instanceof Object[])) {
            return originalParameters;
        }

        Object[] params = (Object[]) originalParameters;
        boolean hasFile = Arrays.stream(params).anyMatch(p -> {
            return (p instanceof File || p instanceof File[]);
        });

        if (!hasFile) {
            return originalParameters;
        }

        try {
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof File[]) {
                    File[] files = (File[]) params[i];
                    // The sorted stream has no terminal operation, so the comparator never runs
                    // and files keep their given order.
                    Arrays.stream(files).sorted((o1, o2) -> {
                        return CallContext.getCallMetadata().compareIndex(o1, o2);
                    });
                    // A File[] argument becomes a byte[][] and its fileMaps entry a map from
                    // position to name, e.g. two files give {"0": "a.txt", "1": "b.txt"}.
                    byte[][] bytes = new byte[files.length][];
                    Map<String, String> subMap = new HashMap<String, String>();
                    for (int j = 0; j < files.length; j++) {
                        bytes[j] = Files.readAllBytes(files[j].toPath());
                        String fileName = CallContext.getCallMetadata().getFileOriginalName(files[j]);
                        subMap.put(String.valueOf(j), fileName);
                        // Keyed by original name, so two files with the same name keep only the
                        // last one's bytes here.
                        bytesMap.put(fileName, bytes[j]);
                    }
                    fileMaps.put(i, subMap);
                    params[i] = bytes;
                } else if (params[i] instanceof File) {
                    String fileName = CallContext.getCallMetadata().getFileOriginalName((File) params[i]);
                    fileMaps.put(i, fileName);
                    byte[] bytes = Files.readAllBytes(((File) params[i]).toPath());
                    params[i] = bytes;
                    bytesMap.put(fileName, bytes);
                }
            }
        } catch (Throwable t) {
            // On a read error the original object is returned, but elements already converted in
            // the shared array stay as byte arrays.
            return originalParameters;
        }
        return params;
    }

    /**
     * Builds one stream entry per original upload in the current call metadata, reusing bytes read
     * by getParameters when names match and reading the upload stream otherwise. Any exception
     * stops the loop silently, leaving the entries added so far.
     */
    private void processFromCallMetadata(List<SocketUploadStreamInfo> streams, Map<String, byte[]> bytesMap) {
        try {
            CallMetadata callMetadata = CallContext.getCallMetadata();
            if (callMetadata != null && callMetadata.getOriginalFiles() != null) {
                for (UploadFileInfo uploadFileInfo : callMetadata.getOriginalFiles()) {
                    byte[] bytes = bytesMap.get(uploadFileInfo.getOriginalFilename());
                    streams.add(new SocketUploadStreamInfo()
                            .setActionUuid(uploadFileInfo.getFileUploadFieldName())
                            .setFilename(uploadFileInfo.getOriginalFilename())
                            .setBytes(bytes != null ? bytes : IOUtils.toByteArray(uploadFileInfo.getStream())));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Instance shortcut that logs the change through this class's connection alerter.
     */
    private void updateMSPState(RemoteTenantConnectionInfoService.MSP_SOCKET_STATE newState) {
        updateMSPState(newState, alerter);
    }

    /**
     * Logs old and new state when an alerter is given, then sets the shared state; with a null
     * alerter the change is silent.
     */
    public static void updateMSPState(RemoteTenantConnectionInfoService.MSP_SOCKET_STATE newState, Alerter alerter) {
        if (alerter != null) {
            alerter.l7info("services.msp.listening.connection.change.state", state, newState);
        }
        state = newState;
    }

    /**
     * True only when running on a different port, e.g. running on 8443 with newPort 9443 gives
     * true, and 8443 gives false.
     */
    public static boolean isMSPSocketReadyForRestart(int newPort) {
        return (RemoteTenantConnectionInfoService.MSP_SOCKET_STATE.RUNNING == state && MSP_SOCKET.getLocalPort() != newPort);
    }

    /**
     * True only when running and bound to exactly this port, the opposite port test of
     * isMSPSocketReadyForRestart.
     */
    public static boolean isRunningWith(int port) {
        return (RemoteTenantConnectionInfoService.MSP_SOCKET_STATE.RUNNING == state && MSP_SOCKET.getLocalPort() == port);
    }

    /**
     * On bean shutdown, and only in multitenancy mode, ends all tenant connections first and then
     * stops the server socket.
     */
    @PreDestroy
    public void destroyMe() {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            forceShutdownAllConnectionIfAny();
            shutdownMSPServer(alerter);
        }
    }
}
