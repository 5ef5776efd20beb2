/*
 * Maintains one TLS client connection from this standalone node to an MSP server and re-opens it
 * when it drops. connectToMsp builds an SSLSocket that trusts only the certificate read from
 * tomcat/cert/msp.cert, wraps it in an STHandler thread and stores the connected flag as a
 * setting. A polling thread calls checkConnectionState every ten seconds. When the handler's
 * socket is no longer connected and no manual shutdown was asked for, it drops the handler, and
 * setupReconnect starts a retry thread that loops until an attempt ends. The manual-shutdown flag,
 * the restart flag and reconnectStartTime are shared between public callers and these background
 * threads.
 */
package com.company.product.services.msp.standalone.socket;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.msp.shared.exceptions.MSPHandshakeException;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.core.MspUtils;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.event.MSPIncompatibleVersionEvent;
import com.company.product.services.msp.standalone.handler.STHandler;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.utils.Utils;

import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PreDestroy;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class StandaloneSocketConnectionService {

	@Autowired
	private StandaloneProxyModule standaloneProxyModule;
	@Autowired
	private MspService mspService;
	@Autowired
	@Qualifier("AlerterMSPConnection")
	private Alerter alerter;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Static, so one lock serves every instance. Only the restart and tenant setters synchronize
	 * on it; their getters read the fields directly.
	 */
	private static final Object LOCK = new Object();
	/**
	 * While true, isConnected reports false, and the next poll waits five seconds before clearing
	 * it.
	 */
	private boolean MSP_SERVER_SOCKET_RESTART = false;
	
	/**
	 * Set by disconnect; stops the poller from reconnecting and ends a running retry loop. Each
	 * successful connectToMsp clears it.
	 */
	private final AtomicBoolean connectionShutdownManually = new AtomicBoolean(false);
	private Boolean TENANT_DISABLED = false;

	/**
	 * Milliseconds, so 10,000 ms between retry attempts. The reconnect warning passes six times
	 * this value, 60000.
	 */
	private final int RECONNECT_DELAY = 10 * 1000;

	/**
	 * The current connection handler. Each connect replaces it, and it is nulled when a dropped
	 * connection is discarded.
	 */
	private STHandler connectThread;
	
	/**
	 * Non-null only while a retry thread owns reconnection. It holds the start time in ms, but
	 * only its presence is checked.
	 */
	private Long reconnectStartTime = null;

	private Thread checkConnectThread;
	private boolean runningCheckConnectThread = false;

	/**
	 * Static, so every instance sees the same value. It is taken from the handler on connect and
	 * cleared when a dropped connection is discarded.
	 */
	private static volatile String userSessionId;
	
	/**
	 * Reads the persisted flag as master. A reconnect starts at startup only if the last stored
	 * state was connected, so a node that was disconnected through disconnect (which stores false)
	 * stays idle.
	 */
	public void setupConnectionThread() {
		Boolean connectedBefore = new RunAsClosure() {
			@Override public <T> T execute() {
				Boolean result = settingsService.getBooleanValue("system.standalone.connect.msp.connected", Boolean.FALSE);
				return (T)result;
			}
		}.runAsMasterNoException();
		alerter.l7info("services.st.connected.before.to.msp", new Object[] { connectedBefore });
		if(Boolean.TRUE.equals(connectedBefore)) {
			setupReconnect();
		}
	}
	
	/**
	 * The loop runs until shutdown clears runningCheckConnectThread. Errors are logged and the
	 * loop goes on.
	 */
	public void setupCheckConnectThread() throws MspServiceException {
		try {
			runningCheckConnectThread = true;
			checkConnectThread = new Thread(() -> {
				while(runningCheckConnectThread) {
					try {
						checkConnectionState();
						Thread.sleep(10000);
					} catch(Throwable t1) {
						alerter.error(t1);
					}
				}
			});
			checkConnectThread.setName("Starting checking connection to MSP...");
			checkConnectThread.start();
		} catch(Throwable t) {
			throw new MspServiceException(t);
		}
	}
	
	/**
	 * Clearing the reconnect state first makes a running retry loop exit at its next condition
	 * check, so it does not race this direct connect.
	 */
	public void addConnection(String mspHost, Integer mspListeningPort, final Alerter alerter, final SettingsService settingsService) throws Exception {
		resetReconnectState();
		connectToMsp(mspHost, mspListeningPort, alerter, settingsService);
	}

	/**
	 * Returns true when there is no handler or terminateConnection returns normally. In every case
	 * the finally block marks a manual shutdown and stores false, so neither the poller nor the
	 * next startup reconnects.
	 */
	public boolean disconnect(final Alerter alerter, final SettingsService settingsService) {
		boolean disconnectOK = false;
		try {
			try {
				if (connectThread != null) {
					connectThread.terminateConnection();
				}
				disconnectOK = true;
			} catch (Throwable t) {
				alerter.error(t);
			}
		} finally {
			setConnectionShutdownManually(true);
			updateLastStateSetting(false, alerter, settingsService);
		}
		return disconnectOK;
	}

	public void updateLastStateSetting(final Boolean connected, final Alerter alerter, final SettingsService settingsService) {
		// Null is treated as false. The value is stored as the string "true" or "false".
		final Boolean newValue = connected != null ? connected : Boolean.FALSE;
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				settingsService.setValue("system.standalone.connect.msp.connected", newValue.toString());
				alerter.l7info("services.st.setup.connect.to.msp.after.updating", new Object[0]);
				return null;
			}
		}.runAsMasterNoException();
	}
	
	/**
	 * The early-return order matters: no handler, then manual shutdown, then restart pause, then
	 * an active retry, then a live socket. Only after all of these is a reconnect started.
	 */
	private void checkConnectionState() {
		if(connectThread == null) {
			return;
		}
		
		if(isConnectionShutdownManually()) {
			return;
		}
		
		// Waits five seconds, then clears the flag so this poll can go on to check the socket. If
		// the sleep throws, the flag stays set until a later poll.
		if(isMSPServerSocketRestart()) {
			try {
				Thread.sleep(5000);
				setMSPServerSocketRestart(false);
			} catch(Throwable t) {
				// nothing
			}
		}
		
		// A retry thread already owns reconnection; returning here avoids starting a second one.
		if (isReconnecting()) {
			return;
		}
		
		if( connectThread != null && SocketUtils.isConnected(connectThread) ) {
			return;
		}
		
		// Discards the dead handler and its session id before reconnecting, so isConnected and
		// getUserSessionId stop reporting the old connection.
		if(connectThread != null && !isConnectionShutdownManually()) {
			connectThread.closeSocketConnection();
			connectThread = null;
			userSessionId = null;
		}
	
		setupReconnect();
	}

	/**
	 * Returns true or false from the socket state, or null when there is no handler or its thread
	 * has ended. Callers must handle null.
	 */
	public Boolean isConnected() {
		if(isMSPServerSocketRestart()) {
			return false;
		}
		return isInternalConnected();
	}
	
	private Boolean isInternalConnected() {
		if (connectThread != null && connectThread.isAlive()) {
			return SocketUtils.isConnected(connectThread);
		}
		return null;
	}

	public boolean isConnectionShutdownManually() {
		return connectionShutdownManually.get();
	}

	/**
	 * Looks up the MSP as master system. With no MSP configured, no retry thread is started.
	 */
	private void setupReconnect() {
		if (isConnectionShutdownManually()) {
			return;
		}
		final MSPInfo mspInfo = new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T)mspService.getMSP();
			}
		}.runAsMasterSystemNoException();
		

		if (mspInfo == null) {
			return;
		}
		// Marked before the thread starts, so a poll in between returns early instead of starting
		// another retry.
		startReconnectState();
		final String mspHost = mspInfo.getHost();
		Thread retry = new Thread(() -> {
			// i numbers the attempts for log messages.
			int i = 1;
			Throwable lastError = null;
			while (isReconnecting() && !isConnectionShutdownManually()) {
				try {
					Integer mspListeningPort = new RunAsClosure() {
						@Override
						public <T> T execute() throws Exception {
							MSPInfo msp = mspService.getMSP();
							return msp != null ? (T)msp.getListeningPort() : null;
						}
					}.runAsMasterSystemNoException();
					// The first attempt always runs. After a failure, an attempt runs only when a
					// port is configured. For example, when lastError is set and the port lookup
					// returns null, the attempt is skipped, the break ends the loop, and the next
					// poll starts over.
					if (lastError == null || mspListeningPort != null) {
						alerter.l7warn("services.st.reconnect", new Object[] { i, mspHost,
								mspListeningPort, (RECONNECT_DELAY * 6) });
						reConnect(mspHost, mspListeningPort, alerter, settingsService);
						alerter.l7info("services.st.reconnect.ok", new Object[] { i, mspHost, mspListeningPort });
					}
					break;
				} catch (Throwable t) {
					// change port...
					if(t instanceof ConnectException) {
						MspUtils.getAndUpdatePortConnectIfAny(mspService);
					}
					lastError = t;
					alerter.l7error("services.st.reconnect.failed", new Object[] {i, mspHost,t.toString()});
					// Sleeps 10 s after each failure, then raises the disconnect alarm.
					Utils.sleepPeacefully(RECONNECT_DELAY);
					String reason = lastError.toString();
					insertStateAlarm(MSPDisconnectedEvent.class, mspHost, reason);
					i++;
				}
			}
			// Runs however the loop ended (success, skipped attempt or manual shutdown) and hands
			// the decision back to the poller.
			resetReconnectState();
		});
		alerter.l7info("services.st.reconnect.start", new Object[] { mspHost });
		retry.start();
	}

	/**
	 * Raises an MSPDisconnectedEvent warning only when no undismissed event of the given class and
	 * no undismissed incompatible-version event exist, so repeated failures do not stack alarms.
	 */
	public void insertStateAlarm(final Class<?> basicEvent, final String mspHost, final String reason) {
		new RunAsClosure() {
				@Override
				public <T> T execute() {
					try {
						if( !alerter.existNotDismissed(basicEvent) && !alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
							alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisconnectedEvent(mspHost, reason));
						}
					} catch(Throwable t) {
						alerter.error(t);
					}
					return null;
				}
			}.runAsMasterSystemNoException();
	}

	public String getPartnerHostAddress() {
		return SocketUtils.getPartnerHostAddress(connectThread);
	}
	

	private void reConnect(String mspHost, Integer mspListeningPort, Alerter alerter, SettingsService settingsService) throws Exception {
		connectToMsp(mspHost, mspListeningPort, alerter, settingsService);
	}

	/**
	 * Null when there is no handler or it has no stream.
	 */
	public ObjectOutputStream getOut() {
		return connectThread != null && connectThread.getOut() != null ? connectThread.getOut() : null;
	}

	/**
	 * Throws when no connection has set a session id yet, or after a dropped connection cleared
	 * it.
	 */
	public static String getUserSessionId() {
		if(userSessionId != null) {
			return userSessionId;
		}
		throw new IllegalStateException(
				"No thread-bound request found: Are you referring to request attributes outside of an actual web request, or processing a request outside of the originally receiving thread? If you are actually operating within a web request and still receive this message, your code is probably running outside of DispatcherServlet: In this case, use RequestContextListener or RequestContextFilter to expose the current request.");
	}

	public boolean isMSPServerSocketRestart() {
		return this.MSP_SERVER_SOCKET_RESTART;
	}

	public void setMSPServerSocketRestart(boolean mspServerSocketRestart) {
		synchronized (LOCK) {
			this.MSP_SERVER_SOCKET_RESTART = mspServerSocketRestart;
		}
	}

	public void setTenantDisabled(boolean tenantDisabled) {
		synchronized (LOCK) {
			this.TENANT_DISABLED = tenantDisabled;
		}
	}

	public boolean isTenantDisabled() {
		return this.TENANT_DISABLED;
	}

	public void setConnectionShutdownManually(boolean value) {
		this.connectionShutdownManually.set(value);
	}
	
	/**
	 * The socket and handshake are done before any state changes, so a failed handshake leaves the
	 * flags and the previous handler as they were. Only then are the flags cleared, true stored
	 * and the old handler closed.
	 */
	private void connectToMsp(String host, Integer port, final Alerter alerter, final SettingsService settingsService) throws Exception {
		SSLSocket socket = createSocket(host, port);
		setMSPServerSocketRestart(false);
		setConnectionShutdownManually(false);
		setTenantDisabled(false);
		updateLastStateSetting(true, alerter, settingsService);
		if( connectThread != null ) {
			connectThread.closeSocketConnection();
			connectThread = null;
		}
		// A fresh random identifier for each connection.
		String connectionIdentifier = UUID.randomUUID().toString();
		connectThread = new STHandler(connectionIdentifier, socket, standaloneProxyModule, host);
		userSessionId = connectThread.getUserSessionId();
		connectThread.initialize();
		connectThread.start();
	}

	/**
	 * The handshake runs here, under the client read timeout, so a failure surfaces now. The
	 * socket is closed quietly and the error rethrown as MSPHandshakeException.
	 */
	private SSLSocket createSocket(String host, Integer port) throws Exception {
		SSLContext sslContext = createSSLContext();
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
		SSLSocket socket = (SSLSocket)sslSocketFactory.createSocket(host, port);
		try {
			socket.setSoTimeout(MultitenancyConstants.MSP_CLIENT_SOCKET_TIMEOUT);
			socket.startHandshake();
			return socket;
		} catch(Throwable t) {
			if(socket != null) {
				IOUtils.closeQuietly(socket);
			}
			throw new MSPHandshakeException(t);
		}
	}

	/**
	 * Builds an in-memory JKS store holding only the MSP certificate; the file path is resolved
	 * against the working directory. The key manager uses the same store, which has no private key
	 * entry, so no client certificate is offered.
	 */
	private SSLContext createSSLContext() throws Exception {
		X509Certificate caCert;
		try(FileInputStream file = new FileInputStream("tomcat/cert/msp.cert")) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			caCert = (X509Certificate)cf.generateCertificate(file);
		}
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null);
		keyStore.setCertificateEntry("tomcat", caCert);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		TrustManager[] tm = trustManagerFactory.getTrustManagers();
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, null);
		KeyManager[] km = keyManagerFactory.getKeyManagers();
		// A TLSv1.2 context; the null argument selects the default random source.
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(km, tm, null);
		return sslContext;
	}
	
	
	private boolean isReconnecting() {
		return reconnectStartTime != null;
	}
	
	private void resetReconnectState() {
		reconnectStartTime = null;
	}
	
	private void startReconnectState() {
		reconnectStartTime = System.currentTimeMillis();
	}
	
	@PreDestroy
	public void destroyMe() {
		shutdown();
	}

	/**
	 * Stops the polling thread after its current iteration. It does not close the connection or
	 * stop a running retry thread.
	 */
	public void shutdown() {
		runningCheckConnectThread = false;
	}


}
