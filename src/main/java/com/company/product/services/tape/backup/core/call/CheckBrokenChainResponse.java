/*
 * Immutable result built through the Lombok all-args constructor in field order, broken then
 * reason; only getters are generated.
 */
package com.company.product.services.tape.backup.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether a chain of savepoints is broken, and why; the reason is empty for a whole chain.
 */
@Getter
@AllArgsConstructor
public class CheckBrokenChainResponse {

    private final boolean broken;

    private final String reason;
}
