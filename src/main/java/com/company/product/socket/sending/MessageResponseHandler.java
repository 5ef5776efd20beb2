/*
 * Callback that ProxyModule runs with the reply, or an error reply, to a sent message.
 */
package com.company.product.socket.sending;

import com.company.product.socket.dto.ProcessIncomingMessageRequest;

/**
 * Gets the response to a message that was sent, that is the incoming message with the same id.
 */
@FunctionalInterface
public interface MessageResponseHandler {

    void handle(ProcessIncomingMessageRequest response);
}
