package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class BelowSupportedVcloudHostVersionException extends Exception {

    public BelowSupportedVcloudHostVersionException() {
        super();
    }

    public BelowSupportedVcloudHostVersionException(String message) {
        super(message);
    }

    public BelowSupportedVcloudHostVersionException(Throwable cause) {
        super(cause);
    }

    public BelowSupportedVcloudHostVersionException(String message, Throwable cause) {
        super(message, cause);
    }
}
