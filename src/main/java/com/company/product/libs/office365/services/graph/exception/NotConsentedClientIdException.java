package com.company.product.libs.office365.services.graph.exception;

/**
 * The user or an administrator has not consented to the application (AADSTS65001).
 */
public class NotConsentedClientIdException extends ExchangeGraphServiceException {

    public NotConsentedClientIdException(String message) {
        super(message);
    }
}
