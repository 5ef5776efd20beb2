package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class VappServiceException extends Exception {

    public VappServiceException() {
        super();
    }

    public VappServiceException(String message) {
        super(message);
    }

    public VappServiceException(Throwable cause) {
        super(cause);
    }

    public VappServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
