/*
 * Handles ping requests from a remote tenant without doing any work, returning null instead of a
 * ProcessMessageResponse, so it supplies no reply object and no send callback.
 */
package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;

import lombok.NoArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@NoArgsConstructor
public class PingHandler implements ReceiveRequestFromRemoteTenantIntegration {
    @Override
    public ProcessMessageResponse processMessage(ProcessMessageRequest request) {
        return null;
    }
}
