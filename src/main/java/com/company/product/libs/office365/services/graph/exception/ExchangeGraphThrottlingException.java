package com.company.product.libs.office365.services.graph.exception;

/**
 * Microsoft Graph kept answering 429 (too many requests) for an item, so the item was skipped.
 */
public class ExchangeGraphThrottlingException extends ExchangeGraphServiceException {

    public ExchangeGraphThrottlingException(String message) {
        super(message);
    }
}
