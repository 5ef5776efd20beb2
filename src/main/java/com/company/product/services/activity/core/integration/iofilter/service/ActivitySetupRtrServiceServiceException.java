/*
 * Checked exception into which the setup-rtr service wraps every Throwable caught in its methods;
 * the integration layer wraps it again as ActivityServiceException. The constructors pass straight
 * to Exception's matching constructors.
 */
package com.company.product.services.activity.core.integration.iofilter.service;

public class ActivitySetupRtrServiceServiceException extends Exception {

    public ActivitySetupRtrServiceServiceException() {
        super();
    }

    public ActivitySetupRtrServiceServiceException(String message) {
        super(message);
    }

    public ActivitySetupRtrServiceServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivitySetupRtrServiceServiceException(Throwable cause) {
        super(cause);
    }

    public ActivitySetupRtrServiceServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
