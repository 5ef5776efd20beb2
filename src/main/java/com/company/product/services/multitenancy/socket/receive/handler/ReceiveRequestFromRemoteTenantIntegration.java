/*
 * Contract for handlers of requests that arrive from a remote tenant; TYPE names the request
 * kinds, ping and login.
 */
package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;

public interface ReceiveRequestFromRemoteTenantIntegration {

    ProcessMessageResponse processMessage(ProcessMessageRequest request);

    enum TYPE {
        PING,
        LOGIN
    }
}
