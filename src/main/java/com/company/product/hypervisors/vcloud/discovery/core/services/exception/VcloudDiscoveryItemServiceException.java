package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class VcloudDiscoveryItemServiceException extends Exception {

    public VcloudDiscoveryItemServiceException() {
        super();
    }

    public VcloudDiscoveryItemServiceException(String message) {
        super(message);
    }

    public VcloudDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }

    public VcloudDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
