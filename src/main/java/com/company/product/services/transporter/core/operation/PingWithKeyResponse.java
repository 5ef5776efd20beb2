/*
 * Immutable holder of one RESULT value, set through the Lombok all-arguments constructor and read
 * through its getter.
 */
package com.company.product.services.transporter.core.operation;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of a ping that connects to a transporter with its stored key.
 */
@AllArgsConstructor
@Getter
public class PingWithKeyResponse {

    /**
     * The only field; no message or cause is kept beside it.
     */
    private final RESULT result;

    public enum RESULT {
        OK,
        CONNECTION_NOT_SECURE,
        CONNECTION_REFUSED,
        HOST_UNREACHABLE,
        CERTIFICATE_EXPIRED,
        CERTIFICATE_NOT_YET_VALID,
        CERTIFICATE_FORGED,
        CERTIFICATE_CHAIN_FORGED,
        CA_CERTIFICATE_ABSENT,
        OTHER
    }
}
