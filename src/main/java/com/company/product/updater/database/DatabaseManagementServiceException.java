/*
 * Checked exception for failures to read, create or update a database. It can carry a message, a
 * cause, or both, and subclasses can add details.
 */
package com.company.product.updater.database;

/**
 * A database could not be read, made or updated.
 */
public class DatabaseManagementServiceException extends Exception {

    public DatabaseManagementServiceException(String message) {
        super(message);
    }

    public DatabaseManagementServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public DatabaseManagementServiceException(Throwable cause) {
        super(cause);
    }
}
