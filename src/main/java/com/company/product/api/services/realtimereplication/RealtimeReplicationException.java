/*
 * Checked exception built from a message or a wrapped underlying failure.
 */
package com.company.product.api.services.realtimereplication;

/**
 * Checked exception that the RealtimeReplicationManagement calls throw; a failure's cause is kept.
 */
public class RealtimeReplicationException extends Exception {

    public RealtimeReplicationException(String message) {
        super(message);
    }

    /**
     * Given only a cause, getMessage() returns the cause's toString(), or null when the cause is
     * null.
     */
    public RealtimeReplicationException(Throwable cause) {
        super(cause);
    }
}
