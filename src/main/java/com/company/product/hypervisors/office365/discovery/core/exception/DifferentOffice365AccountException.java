/*
 * Checked exception with no state of its own; callers must catch or declare it, and a message,
 * when given, goes to Exception.
 */
package com.company.product.hypervisors.office365.discovery.core.exception;

/**
 * The edited credentials of a discovery item lead to another Microsoft 365 organization than the one it discovered.
 */
public class DifferentOffice365AccountException extends Exception {

    public DifferentOffice365AccountException() {
        super();
    }

    public DifferentOffice365AccountException(String message) {
        super(message);
    }
}
