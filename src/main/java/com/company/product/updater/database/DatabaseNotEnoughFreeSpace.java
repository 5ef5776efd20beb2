/*
 * Thrown when a database needs more disk space than is free. It carries the number of bytes
 * needed, so a caller can report that figure.
 */
package com.company.product.updater.database;

/**
 * There is not enough free disk space for a database; the limit is the space needed, in bytes.
 */
public class DatabaseNotEnoughFreeSpace extends DatabaseManagementServiceException {

    /**
     * Set once by the constructor and never changed.
     */
    private final long limit;

    public DatabaseNotEnoughFreeSpace(String message, long limit) {
        super(message);
        this.limit = limit;
    }

    public long getLimit() {
        return limit;
    }
}
