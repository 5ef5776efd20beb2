package com.company.product.services.msp.msp.handler;

import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.socket.SocketConnection;
import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

import org.joda.time.DateTime;

/**
 * One connection of a remote tenant to the MSP: reads what the tenant sends, and holds the stream
 * the MSP writes to it. A new connection is known by its id until the tenant logs in.
 */
public class RemoteTenantHandler extends Thread implements SocketConnection {

    /**
     * Reads that time out in a row before the tenant is taken as lost: the MSP pings every 20
     * seconds and a read times out after a minute.
     */
    private static final int MAX_SILENT_TIMEOUTS = 3;

    /**
     * The classes of the message pieces a tenant sends: {@link IncomingPart} and what it holds. Any other class
     * is refused before it is read.
     */
    private static final ObjectInputFilter PIECE_FILTER = ObjectInputFilter.Config.createFilter(
            "com.company.product.socket.sending.dto.incoming.*;java.lang.Enum;java.lang.Object;java.util.ArrayList;java.util.Collections$SingletonList;!*");

    private final String connectionIdentifier;

    private final SSLSocket socket;

    private final MspProxyModule proxyModule;

    private final String peerHost;

    private final DateTime created = DateTime.now();

    private volatile String tenantUuid;

    private volatile ObjectOutputStream out;

    /**
     * Set when this side ends the connection, so its end is not reported as a lost tenant.
     */
    private volatile boolean terminated;

    public RemoteTenantHandler(String connectionIdentifier, SSLSocket socket, MspProxyModule proxyModule) {
        this.connectionIdentifier = connectionIdentifier;
        this.socket = socket;
        this.proxyModule = proxyModule;
        this.peerHost = socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress();
        setName(Lang.get("services.msp.thread.remote.tenant", peerHost, connectionIdentifier));
        setDaemon(true);
    }

    /**
     * Opens the stream messages are written to the tenant with.
     */
    public void initialize() throws IOException {
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
    }

    /**
     * Reads the pieces of messages the tenant sends and hands them to the proxy module until the
     * connection ends.
     */
    @Override
    public void run() {
        int silentTimeouts = 0;
        try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
            in.setObjectInputFilter(PIECE_FILTER);
            while (!terminated && !isInterrupted()) {
                Object object;
                try {
                    object = in.readObject();
                } catch (SocketTimeoutException e) {
                    if (++silentTimeouts >= MAX_SILENT_TIMEOUTS) {
                        proxyModule.warn("services.msp.thread.remote.tenant.timeout", peerHost, tenantUuid);
                        break;
                    }
                    continue;
                }
                silentTimeouts = 0;
                if (object instanceof IncomingPart) {
                    proxyModule.handleIncomingPart(connectionIdentifier, peerHost, (IncomingPart) object);
                }
            }
        } catch (EOFException e) {
            // the tenant closed the connection
        } catch (Throwable t) {
            if (!terminated) {
                proxyModule.errorException(t);
            }
        } finally {
            closeSocket();
            if (!terminated) {
                connectionLost();
            }
            proxyModule.discardIncompleteMessages(connectionIdentifier);
        }
    }

    private void connectionLost() {
        String uuid = tenantUuid;
        proxyModule.info("services.msp.thread.remote.tenant.lost", peerHost, uuid, connectionIdentifier);
        if (uuid == null) {
            proxyModule.terminateNewHandler(connectionIdentifier);
        } else {
            proxyModule.terminateHandler(uuid);
            proxyModule.alarmConnectionDisconnectedByST(uuid);
        }
    }

    /**
     * Ends the connection from this side.
     */
    public void terminateConnection() {
        terminated = true;
        closeSocket();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    public ObjectOutputStream getOut() {
        return out;
    }

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public void setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
    }

    public String getPeerHost() {
        return peerHost;
    }

    public DateTime getCreated() {
        return created;
    }
}
