/*
 * An immutable answer whose fields the all-arguments constructor sets once, in the order possible,
 * failedAttempts, secondsLeft; it has no setters.
 */
package com.company.product.services.authentication.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether a caller may try again, how many of its tries failed and how long it must still wait.
 */
@AllArgsConstructor
@Getter
public class CanTryResponse {
    private final boolean possible;
    private final int failedAttempts;
    private final long secondsLeft;
}
