package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class InsufficientPermissionsException extends Exception {

    public InsufficientPermissionsException() {
        super();
    }

    public InsufficientPermissionsException(String message) {
        super(message);
    }

    public InsufficientPermissionsException(Throwable cause) {
        super(cause);
    }

    public InsufficientPermissionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
