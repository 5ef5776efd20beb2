/*
 * Signals a failed MSP operation, built either from a message or from a wrapped cause.
 */
package com.company.product.api.services.msp;

/**
 * Checked exception that the MSP calls throw; a failure's cause is kept.
 */
public class MspManagementException extends Exception {

    public MspManagementException(String message) {
        super(message);
    }

    /**
     * With a cause, getMessage returns the cause's toString.
     */
    public MspManagementException(Throwable cause) {
        super(cause);
    }
}
