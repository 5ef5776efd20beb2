/*
 * Checked exception with two constructors: one takes a message, the other wraps a cause whose
 * toString becomes the message when the cause is non-null.
 */
package com.company.product.api.services.bandwidth;

/**
 * Checked exception that the BandwidthThrottlingManagement calls throw; a failure's cause is kept.
 */
public class BandwidthThrottlingManagementException extends Exception {

    public BandwidthThrottlingManagementException(String message) {
        super(message);
    }

    public BandwidthThrottlingManagementException(Throwable cause) {
        super(cause);
    }
}
