/*
 * Pairs a handler's reply object with a callback that runs after sending; Lombok generates the
 * constructor, accessors and equality.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import com.company.product.socket.sending.dto.outgoing.OutgoingMessageCallback;

import lombok.Data;

@Data
public class ProcessMessageResponse {
    private final Object response;
    private final OutgoingMessageCallback callback;
}
