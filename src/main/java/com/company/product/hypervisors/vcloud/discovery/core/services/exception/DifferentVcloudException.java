package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class DifferentVcloudException extends Exception {

    public DifferentVcloudException() {
        super();
    }

    public DifferentVcloudException(String message) {
        super(message);
    }

    public DifferentVcloudException(Throwable cause) {
        super(cause);
    }

    public DifferentVcloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
