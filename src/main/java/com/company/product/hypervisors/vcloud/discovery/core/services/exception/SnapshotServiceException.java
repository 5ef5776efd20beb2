package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class SnapshotServiceException extends Exception {

    public SnapshotServiceException() {
        super();
    }

    public SnapshotServiceException(String message) {
        super(message);
    }

    public SnapshotServiceException(Throwable cause) {
        super(cause);
    }

    public SnapshotServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
