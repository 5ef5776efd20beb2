/*
 * Lombok data class with chained setters. The plain and second-factor figures are kept in parallel
 * fields; the primitive counters and wait times default to 0, while the Boolean flags default to
 * null.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether a caller may try to log in again, plain and with a second factor: failed attempts so
 * far and the seconds left to wait.
 */
@Data
@Accessors(chain = true)
public class CanTryResponseDto {

    private Boolean isLogin;
    private Boolean isPossible;
    private int failedAttempts;
    private long waitTimeLeft;
    private Boolean isPossible2fa;
    private int failedAttempts2fa;
    private long waitTimeLeft2fa;
}
