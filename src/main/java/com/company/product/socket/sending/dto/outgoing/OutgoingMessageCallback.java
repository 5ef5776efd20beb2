/*
 * Receives, once a message was written or could not be, whether it was sent.
 */
package com.company.product.socket.sending.dto.outgoing;

/**
 * Told, once a message was written or could not be, whether it was sent.
 */
@FunctionalInterface
public interface OutgoingMessageCallback {

    void onFinished(boolean messageSent);
}
