/*
 * Sends one remote call on its own daemon thread and blocks that thread until a reply, an error or
 * the deadline. run queues the message with onResponse as its reply handler, then waits on
 * WAIT_LOCK. Whichever of onResponse, the timeout or an exception calls finish first sets the
 * response and wakes the waiters. Other threads read the outcome through isResponseReady,
 * getResponse and getResponseCustomFileName.
 */
package com.company.product.socket.sending;

import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.IncomingMessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;

import java.io.ObjectOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * A thread that sends one remote call over the socket protocol and waits for its response. The
 * response is the object the peer returned (read as the expected type), a received file, or a
 * throwable for an error or when no response came in time.
 */
public abstract class SendingMessageCallHandler extends Thread {

    /**
     * How long a call waits when no time is given: 10 minutes.
     */
    private static final long DEFAULT_WAIT_MS = 10L * 60 * 1000;

    private final RemoteCall requestData;
    private final Class returnedClass;
    private final String actionMethod;
    private final int maxWaitTime;
    /**
     * Guards the response fields together with responseReady; finish notifies on it, and
     * getWAIT_LOCK lets a caller wait on it too.
     */
    private final Object WAIT_LOCK = new Object();

    private volatile boolean responseReady = false;
    private volatile Object response;
    private volatile String responseCustomFileName;

    /**
     * @param maxWaitTime the milliseconds to wait for the response; 0 for the default
     */
    protected SendingMessageCallHandler(RemoteCall requestData, Class returnedClass, String actionMethod, int maxWaitTime) {
        this.requestData = requestData;
        this.returnedClass = returnedClass;
        this.actionMethod = actionMethod;
        this.maxWaitTime = maxWaitTime;
        setName("Remote call " + actionMethod);
        setDaemon(true);
    }

    protected abstract <P extends ProxyModule> P getProxyModule();

    protected abstract void logException(Throwable t);

    protected abstract void logRequestDuration(long threadId, long duration, String actionMethod);

    protected abstract ObjectOutputStream getOut();

    protected abstract void logOutgoingMessage(byte[] byteMsg, String messageId);

    public Object getWAIT_LOCK() {
        return WAIT_LOCK;
    }

    public boolean isResponseReady() {
        return responseReady;
    }

    public Object getResponse() {
        return response;
    }

    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // A fresh id for each call, so that the reply can be matched in ProxyModule's handler map.
        String messageId = UUID.randomUUID().toString();
        try {
            List<OutgoingPart> parts = OutgoingMessageUtils.toOutgoingParts(requestData, false, false, null);
            OutgoingMessage message = new OutgoingMessage().setMessageId(messageId).setParts(parts).setTargetStream(getOut());
            // Logs the first part's content, or null for a call that produced no parts.
            logOutgoingMessage(parts.isEmpty() ? null : parts.get(0).getContent(), messageId);
            getProxyModule().putMessageToOutgoingQueue(this::onResponse, message);

            // Zero or a negative value selects the default: a maxWaitTime of 0 waits 600000 ms.
            long waitMs = maxWaitTime > 0 ? maxWaitTime : DEFAULT_WAIT_MS;
            // The deadline counts from the start of run, so the time spent building the message is
            // included.
            long deadline = start + waitMs;
            synchronized (WAIT_LOCK) {
                while (!responseReady) {
                    // Recomputed after each wake, so a spurious or early wake waits only for the
                    // time left.
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    WAIT_LOCK.wait(left);
                }
            }
            if (!responseReady) {
                // With the handler dropped, a late reply goes to processIncomingMessage instead of
                // here.
                getProxyModule().removeResponseHandler(messageId);
                finish(new TimeoutException("No response to " + actionMethod + " within " + waitMs + " ms"), null);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait with the InterruptedException itself as the response,
            // without logging it.
            getProxyModule().removeResponseHandler(messageId);
            finish(e, null);
        } catch (Throwable t) {
            logException(t);
            getProxyModule().removeResponseHandler(messageId);
            finish(t, null);
        } finally {
            // Runs on every exit, including timeouts and errors.
            logRequestDuration(getId(), System.currentTimeMillis() - start, actionMethod);
        }
    }

    private void onResponse(ProcessIncomingMessageRequest request) {
        // Runs on the thread that delivers the reply; the parts are read as returnedClass.
        IncomingMessageUtils.MessageWrapper wrapper = IncomingMessageUtils.fromIncomingParts(request.getParts(), returnedClass);
        finish(wrapper.getMessage(), wrapper.getCustomFileName());
    }

    private void finish(Object result, String customFileName) {
        synchronized (WAIT_LOCK) {
            // Only the first outcome counts: a reply that lands after the timeout was set, or a
            // timeout after a reply, is ignored.
            if (responseReady) {
                return;
            }
            response = result;
            responseCustomFileName = customFileName;
            // Set last, after the values, so that a reader who sees responseReady as true also
            // sees the response.
            responseReady = true;
            WAIT_LOCK.notifyAll();
        }
    }
}
