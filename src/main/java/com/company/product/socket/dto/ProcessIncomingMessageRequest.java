/*
 * Immutable holder for one assembled message; sourceHost and connectionIdentifier are null in the
 * error replies that ProxyModule builds itself.
 */
package com.company.product.socket.dto;

import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A whole message that came in over a connection: its id, its pieces (file data already written
 * to local files), and where it came from.
 */
@Getter
@AllArgsConstructor
public class ProcessIncomingMessageRequest {
    private final String messageId;
    private final List<IncomingPart> parts;
    private final String sourceHost;
    private final String connectionIdentifier;
}
