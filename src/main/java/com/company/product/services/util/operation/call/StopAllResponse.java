/*
 * An immutable result of a stop request, pairing the success flag with the names of operations
 * still running.
 */
package com.company.product.services.util.operation.call;

import java.util.Collections;
import java.util.List;

/**
 * Whether the operations stopped in time, and which ones still run.
 */
public class StopAllResponse {

    private final boolean success;
    private final List<String> remainingOperationNames;

    public StopAllResponse(boolean success, List<String> remainingOperationNames) {
        this.success = success;
        // Null becomes an empty list so callers can iterate without a check; a given list is kept
        // as passed.
        this.remainingOperationNames = remainingOperationNames == null ? Collections.emptyList() : remainingOperationNames;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getRemainingOperationNames() {
        return remainingOperationNames;
    }
}
