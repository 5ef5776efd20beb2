package com.company.product.socket;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.MessageResponseHandler;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessageCallback;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The messaging of the socket protocol between an MSP and its remote tenants. Messages to send go
 * through a queue that one thread writes to the connections; the pieces that the connection
 * handlers read are joined into whole messages, which go to the handler waiting for that response
 * or, when none waits, to processIncomingMessage.
 */
public abstract class ProxyModule {

    protected static volatile boolean debugMode = false;
    protected static volatile boolean logApiRequestsInDebugMode = false;

    private static final class QueuedMessage {
        private final MessageResponseHandler handler;
        private final OutgoingMessage message;

        QueuedMessage(MessageResponseHandler handler, OutgoingMessage message) {
            this.handler = handler;
            this.message = message;
        }
    }

    private final BlockingQueue<QueuedMessage> outgoing = new LinkedBlockingQueue<>();
    private final Map<String, MessageResponseHandler> responseHandlers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, List<IncomingPart>>> incomplete = new ConcurrentHashMap<>();
    private final Map<String, Throwable> failures = new ConcurrentHashMap<>();
    private volatile Thread sendingThread;

    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        ProxyModule.debugMode = debugMode;
        ProxyModule.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    public abstract void warn(String msgKey, Object... arguments);

    public abstract void error(String msgKey, Object... arguments);

    public abstract void info(String msgKey, Object... arguments);

    public abstract void errorException(Throwable ex);

    /**
     * Called by the connection handlers when the TLS handshake with the host fails.
     */
    public abstract void handleHandshakeError(String host, Throwable ex);

    protected abstract void logIncomingMessage(String messageId, String message, long messageLength);

    /**
     * Handles a message that is not the response to one that was sent.
     */
    protected abstract void processIncomingMessage(ProcessIncomingMessageRequest request);

    /**
     * Starts the thread that writes the queued messages, named by the message key.
     */
    protected synchronized void setupThread(String threadNameKey) {
        if (sendingThread != null && sendingThread.isAlive()) {
            return;
        }
        Thread thread = new Thread(this::sendQueuedMessages, Lang.get(threadNameKey));
        thread.setDaemon(true);
        sendingThread = thread;
        thread.start();
    }

    /**
     * Queues the message; the handler, if any, gets the response that comes back with the same
     * message id.
     */
    public void putMessageToOutgoingQueue(MessageResponseHandler handler, OutgoingMessage message) {
        outgoing.add(new QueuedMessage(handler, message));
    }

    /**
     * Stops waiting for the response to the message.
     */
    public void removeResponseHandler(String messageId) {
        if (messageId != null) {
            responseHandlers.remove(messageId);
        }
    }

    private void sendQueuedMessages() {
        while (!Thread.currentThread().isInterrupted()) {
            QueuedMessage queued;
            try {
                queued = outgoing.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            send(queued);
        }
    }

    private void send(QueuedMessage queued) {
        OutgoingMessage message = queued.message;
        boolean sent = false;
        if (queued.handler != null) {
            responseHandlers.put(message.getMessageId(), queued.handler);
        }
        ObjectOutputStream out = message.getTargetStream();
        try {
            if (out == null) {
                throw new IOException("No connection to send message " + message.getMessageId() + " to");
            }
            synchronized (out) {
                List<OutgoingPart> parts = message.getParts();
                int index = 0;
                for (int i = 0; i < parts.size(); i++) {
                    index = parts.get(i).writeTo(out, message.getMessageId(), index, i == parts.size() - 1);
                }
                out.flush();
                out.reset();
            }
            sent = true;
        } catch (Throwable t) {
            errorException(t);
            MessageResponseHandler handler = responseHandlers.remove(message.getMessageId());
            if (handler != null) {
                handler.handle(errorResponse(message.getMessageId(), t));
            }
        } finally {
            for (OutgoingPart part : message.getParts()) {
                if (part instanceof OutgoingFile) {
                    ((OutgoingFile) part).close();
                }
            }
            OutgoingMessageCallback callback = message.getOnMessageWriteFinished();
            if (callback != null) {
                try {
                    callback.onFinished(sent);
                } catch (Throwable t) {
                    errorException(t);
                }
            }
        }
    }

    private static ProcessIncomingMessageRequest errorResponse(String messageId, Throwable t) {
        IncomingPart part = new IncomingPart();
        part.setMessageId(messageId).setLast(true).setBlockType(IncomingObject.BLOCK_TYPE.ERROR)
                .setData(MessagePartBlockUtils.toBlocks(String.valueOf(t.getMessage()).getBytes(StandardCharsets.UTF_8)));
        List<IncomingPart> parts = new ArrayList<>();
        parts.add(part);
        return new ProcessIncomingMessageRequest(messageId, parts, null, null);
    }

    /**
     * Takes a piece that a connection handler read. File data goes to the local file of its file;
     * when the last piece of a message is in, the message goes to the handler waiting for it, or
     * to processIncomingMessage. A message whose file data could not be stored goes to the
     * waiting handler as an error instead.
     */
    public void handleIncomingPart(String connectionIdentifier, String sourceHost, IncomingPart part) {
        String messageId = part.getMessageId();
        Map<String, List<IncomingPart>> messages = incomplete.computeIfAbsent(connectionIdentifier, id -> new ConcurrentHashMap<>());
        List<IncomingPart> parts = messages.computeIfAbsent(messageId, id -> new ArrayList<>());
        try {
            switch (part.getBlockType()) {
                case FILE_INFO:
                    part.setLocalFile(MessageUtils.createTemporaryFileForFilePart());
                    parts.add(part);
                    break;
                case FILE_DATA:
                    IncomingPart fileInfo = lastFileInfo(parts);
                    if (fileInfo == null) {
                        throw new IOException("File data without file info in message " + messageId);
                    }
                    try (OutputStream out = Files.newOutputStream(fileInfo.getLocalFile().toPath(), StandardOpenOption.APPEND)) {
                        for (byte[] block : part.getData()) {
                            out.write(block);
                        }
                    }
                    break;
                default:
                    parts.add(part);
                    break;
            }
        } catch (Throwable t) {
            errorException(t);
            failures.putIfAbsent(messageId, t);
        }
        if (!part.isLast()) {
            return;
        }
        messages.remove(messageId);
        Throwable failure = failures.remove(messageId);
        if (failure != null) {
            for (IncomingPart failedPart : parts) {
                File file = failedPart.getLocalFile();
                if (file != null) {
                    file.delete();
                }
            }
            MessageResponseHandler failedHandler = responseHandlers.remove(messageId);
            if (failedHandler != null) {
                failedHandler.handle(errorResponse(messageId, failure));
            }
            return;
        }
        ProcessIncomingMessageRequest request = new ProcessIncomingMessageRequest(messageId, parts, sourceHost, connectionIdentifier);
        MessageResponseHandler handler = responseHandlers.remove(messageId);
        if (handler != null) {
            handler.handle(request);
            return;
        }
        if (debugMode && logApiRequestsInDebugMode && !parts.isEmpty() && parts.get(0).getBlockType() == IncomingObject.BLOCK_TYPE.JSON) {
            byte[] bytes = MessagePartBlockUtils.fromBlocks(parts.get(0).getData());
            logIncomingMessage(messageId, new String(bytes, StandardCharsets.UTF_8), bytes.length);
        }
        processIncomingMessage(request);
    }

    /**
     * Forgets the pieces of messages that the closed connection left unfinished.
     */
    public void discardIncompleteMessages(String connectionIdentifier) {
        Map<String, List<IncomingPart>> messages = incomplete.remove(connectionIdentifier);
        if (messages == null) {
            return;
        }
        for (List<IncomingPart> parts : messages.values()) {
            for (IncomingPart part : parts) {
                File file = part.getLocalFile();
                if (file != null) {
                    file.delete();
                }
            }
        }
        failures.keySet().removeAll(messages.keySet());
    }

    private static IncomingPart lastFileInfo(List<IncomingPart> parts) {
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (parts.get(i).getBlockType() == IncomingObject.BLOCK_TYPE.FILE_INFO) {
                return parts.get(i);
            }
        }
        return null;
    }
}
