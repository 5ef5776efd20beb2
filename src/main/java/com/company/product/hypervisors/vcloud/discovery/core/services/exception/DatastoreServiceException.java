package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class DatastoreServiceException extends Exception {

    public DatastoreServiceException() {
        super();
    }

    public DatastoreServiceException(String message) {
        super(message);
    }

    public DatastoreServiceException(Throwable cause) {
        super(cause);
    }

    public DatastoreServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
