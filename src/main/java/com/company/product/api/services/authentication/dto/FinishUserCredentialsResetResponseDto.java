/*
 * Lombok data class with chained setters; canTry nests the attempt counters and wait times beside
 * the reset result.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The outcome of a credentials reset, the user it was for and whether the caller may try again.
 */
@Data
@Accessors(chain = true)
public class FinishUserCredentialsResetResponseDto {

    private String username;
    private String reason;
    private FINISH_RESULT result;
    private CanTryResponseDto canTry;

    /**
     * OK is the only success value; FAIL_BLOCKED_WAIT is the failure that comes with a wait.
     */
    public enum FINISH_RESULT {
        OK,
        FAIL_BLOCKED_WAIT,
        FAIL_OTHER
    }
}
