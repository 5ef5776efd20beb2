/*
 * Lombok data class with chained setters; canTry nests the attempt counters and wait times beside
 * the start result.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The outcome of asking for a credentials reset and whether the caller may try again.
 */
@Data
@Accessors(chain = true)
public class InitiateUserCredentialsResetResponseDto {

    private String reason;
    private START_RESULT result;
    private Boolean canDoLocal;
    private CanTryResponseDto canTry;

    /**
     * OK_EMAIL and OK_LOCAL are the two success values, and the others are failures.
     */
    public enum START_RESULT {
        OK_EMAIL,
        OK_LOCAL,
        FAIL_IMPOSSIBLE,
        FAIL_BLOCKED_WAIT,
        FAIL_OTHER
    }
}
