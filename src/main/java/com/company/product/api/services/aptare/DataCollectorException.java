/*
 * The cause constructor takes its message from cause.toString(), or null for a null cause.
 */
package com.company.product.api.services.aptare;

/**
 * Checked exception that the DataCollector calls throw; a failure's cause is kept.
 */
public class DataCollectorException extends Exception {

    public DataCollectorException(String message) {
        super(message);
    }

    public DataCollectorException(Throwable cause) {
        super(cause);
    }
}
