/*
 * Handles events for one emulator connection. It records the last Status state the server sends,
 * which the polling loops in `ActiveDirectConnectEmulator` read through `isServerRejected`. It
 * answers ping requests with an IN_PROGRESS status carrying the same id. It queues the ids of
 * command-147 requests in the emulator's `newSockets` for the polling thread. A CANCELLED status
 * also makes the emulator rewrite its settings file and close its main session.
 */
package com.company.product.emulation.plugin.universal.transporter;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.text.MessageFormat;
import java.util.logging.Logger;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;

class ClientActiveProxyHandler implements IoHandler {

    /**
     * Null until the first Status arrives, so both `isServerAccepted` and `isServerRejected`
     * return false before then.
     */
    protected PrimaryProtocol.Status.State result;

    private ActiveDirectConnectEmulator emulator;
    private Logger logger;
    private String clientId;

    /**
     * Copies the logger and client id at construction, so the emulator must have them set before
     * `doConnect` is called.
     */
    public ClientActiveProxyHandler(ActiveDirectConnectEmulator emulator) {
        this.logger = emulator.getLogger();
        this.clientId = emulator.getClientId();
        this.emulator = emulator;
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {

    }

    @Override
    public void event(IoSession session, FilterEvent event) throws Exception {

    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {

    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {

    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {

    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        cause.printStackTrace();
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        if (message instanceof PrimaryProtocol.Status) {
            PrimaryProtocol.Status status = (PrimaryProtocol.Status) message;
            logger.info(MessageFormat.format("[{0}] Client received message: {1}", clientId, status.getState()));
            result = status.getState();
            // Any session of this emulator can trigger this, including those opened by
            // `initNewSocket`, and `rejectClient` always closes the main session stored under the
            // client id.
            if (status.getState() == PrimaryProtocol.Status.State.CANCELLED) {
                emulator.rejectClient();
            }
        } else if (message instanceof PrimaryProtocol.Request) {
            PrimaryProtocol.Request request = (PrimaryProtocol.Request) message;
            if (request.getCommand() == PrimaryProtocolExtender.Command.PING.getCode()) {
                logger.info(MessageFormat.format("[{0}] Received MSP ping.", clientId));
                PrimaryProtocol.Status response = PrimaryProtocol.Status.newBuilder()
                        .setId(request.getId())
                        .setState(PrimaryProtocol.Status.State.IN_PROGRESS)
                        .build();
                session.write(response);
            } else if (request.getCommand() == 147) {
                logger.info(MessageFormat.format("[{0}] Received request creating new socket from msp. Request id={1}", clientId, request.getId()));
                // Only queues the id; the emulator's polling thread opens the matching session
                // later.
                emulator.getNewSockets().add(request.getId());
            }else{
                logger.info(MessageFormat.format("[{0}] MSP request is not implemented yet. Request id={1}", clientId, request.getId()));
            }
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {

    }

    @Override
    public void inputClosed(IoSession session) throws Exception {
        // When the server closes its side, the session is closed once pending writes are flushed.
        session.closeOnFlush();
    }

    public boolean isServerAccepted() {
        return result == PrimaryProtocol.Status.State.ACCEPTED;
    }

    /**
     * True for FAILED as well as CANCELLED, but only CANCELLED also runs `rejectClient`.
     */
    public boolean isServerRejected() {
        return result == PrimaryProtocol.Status.State.CANCELLED || result == PrimaryProtocol.Status.State.FAILED;
    }
}
