package com.company.product.libs.office365.services.graph.exception;

/**
 * Failure of a Microsoft Graph request.
 */
public class ExchangeGraphServiceException extends Exception {

    public ExchangeGraphServiceException() {
        super();
    }

    public ExchangeGraphServiceException(String message) {
        super(message);
    }

    public ExchangeGraphServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExchangeGraphServiceException(Throwable cause) {
        super(cause);
    }
}
