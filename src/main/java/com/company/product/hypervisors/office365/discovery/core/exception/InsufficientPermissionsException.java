/*
 * Checked exception carrying nothing but an optional message; the no-argument form leaves
 * getMessage null.
 */
package com.company.product.hypervisors.office365.discovery.core.exception;

/**
 * The Azure application lacks the application permissions that a selected Microsoft 365 service needs; the message names the service.
 */
public class InsufficientPermissionsException extends Exception {

    public InsufficientPermissionsException() {
        super();
    }

    public InsufficientPermissionsException(String message) {
        super(message);
    }
}
