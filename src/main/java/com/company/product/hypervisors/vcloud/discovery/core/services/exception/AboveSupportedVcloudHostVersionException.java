package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class AboveSupportedVcloudHostVersionException extends Exception {

    public AboveSupportedVcloudHostVersionException() {
        super();
    }

    public AboveSupportedVcloudHostVersionException(String message) {
        super(message);
    }

    public AboveSupportedVcloudHostVersionException(Throwable cause) {
        super(cause);
    }

    public AboveSupportedVcloudHostVersionException(String message, Throwable cause) {
        super(message, cause);
    }
}
