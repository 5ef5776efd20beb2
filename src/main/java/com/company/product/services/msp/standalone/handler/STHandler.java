package com.company.product.services.msp.standalone.handler;

import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.standalone.socket.StandaloneProxyModule;
import com.company.product.socket.SocketConnection;
import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

/**
 * The connection of this director (a single tenant) to its MSP: logs in, reads what the MSP sends,
 * and holds the stream written to it.
 */
public class STHandler extends Thread implements SocketConnection {

    /**
     * Reads that time out in a row before the MSP is taken as lost: it pings every 20 seconds and
     * a read times out after a minute.
     */
    private static final int MAX_SILENT_TIMEOUTS = 3;

    private final String connectionIdentifier;

    private final SSLSocket socket;

    private final StandaloneProxyModule proxyModule;

    private final String host;

    /**
     * The session the calls of the MSP run in on this director.
     */
    private final String userSessionId = UUID.randomUUID().toString();

    private volatile ObjectOutputStream out;

    /**
     * Set when this side ends the connection, so its end is not reported as lost.
     */
    private volatile boolean closed;

    public STHandler(String connectionIdentifier, SSLSocket socket, StandaloneProxyModule proxyModule, String host) {
        this.connectionIdentifier = connectionIdentifier;
        this.socket = socket;
        this.proxyModule = proxyModule;
        this.host = host;
        setName(Lang.get("services.st.thread.msp.connection", host));
        setDaemon(true);
    }

    /**
     * Opens the stream messages are written to the MSP with.
     */
    public void initialize() throws IOException {
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
    }

    /**
     * Logs in to the MSP, then reads the pieces of messages it sends and hands them to the proxy
     * module until the connection ends.
     */
    @Override
    public void run() {
        int silentTimeouts = 0;
        try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
            proxyModule.sendAuthenticationData();
            while (!closed && !isInterrupted()) {
                Object object;
                try {
                    object = in.readObject();
                } catch (SocketTimeoutException e) {
                    if (++silentTimeouts >= MAX_SILENT_TIMEOUTS) {
                        proxyModule.warn("services.st.thread.msp.timeout", host);
                        break;
                    }
                    continue;
                }
                silentTimeouts = 0;
                if (object instanceof IncomingPart) {
                    proxyModule.handleIncomingPart(connectionIdentifier, host, (IncomingPart) object);
                }
            }
        } catch (EOFException e) {
            // the MSP closed the connection
        } catch (Throwable t) {
            if (!closed) {
                proxyModule.errorException(t);
            }
        } finally {
            closeSocket();
            proxyModule.discardIncompleteMessages(connectionIdentifier);
            if (!closed) {
                proxyModule.alarmConnectionDisconnectedByMSP(host);
            }
        }
    }

    /**
     * Ends the connection on the user's request.
     */
    public void terminateConnection() {
        closeSocketConnection();
    }

    /**
     * Ends the connection from this side.
     */
    public void closeSocketConnection() {
        closed = true;
        closeSocket();
        interrupt();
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

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }
}
