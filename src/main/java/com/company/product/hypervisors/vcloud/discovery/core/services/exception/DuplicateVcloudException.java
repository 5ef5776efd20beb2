package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class DuplicateVcloudException extends Exception {

    public DuplicateVcloudException() {
        super();
    }

    public DuplicateVcloudException(String message) {
        super(message);
    }

    public DuplicateVcloudException(Throwable cause) {
        super(cause);
    }

    public DuplicateVcloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
