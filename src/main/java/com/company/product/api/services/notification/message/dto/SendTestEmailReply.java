/*
 * Holds a success flag with a reason enum, and the all-args constructor takes success first.
 * reason has no default, so it is null until set.
 */
package com.company.product.api.services.notification.message.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether the test mail was sent, and why not when it wasn't.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendTestEmailReply {

    public enum REASON {
        SERVER_PORT_INCORRECT,
        CREDENTIAL_INCORRECT,
        OTHER
    }

    private boolean success;

    private REASON reason;
}
