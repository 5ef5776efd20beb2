package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class VcloudDiscoveryServiceException extends Exception {

    public VcloudDiscoveryServiceException() {
        super();
    }

    public VcloudDiscoveryServiceException(String message) {
        super(message);
    }

    public VcloudDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public VcloudDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
