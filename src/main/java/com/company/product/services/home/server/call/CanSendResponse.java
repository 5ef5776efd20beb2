/*
 * Immutable verdict built in the order canSend, reason; it has getters and no setters.
 */
package com.company.product.services.home.server.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether files can be sent to the update server now, and why not when they can't.
 */
@Getter
@AllArgsConstructor
public class CanSendResponse {

    private final boolean canSend;

    private final String reason;
}
