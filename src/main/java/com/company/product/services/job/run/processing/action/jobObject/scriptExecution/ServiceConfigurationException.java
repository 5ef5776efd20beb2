/*
 * An unchecked exception, so callers need not declare it; the second constructor keeps the
 * underlying cause along with the message.
 */
package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

/**
 * Raised when a service that a guest script needs inside a VM is not configured as required.
 */
public class ServiceConfigurationException extends RuntimeException {

    public ServiceConfigurationException(String message) {
        super(message);
    }

    public ServiceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
