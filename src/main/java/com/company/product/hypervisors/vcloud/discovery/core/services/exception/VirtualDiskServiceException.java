package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class VirtualDiskServiceException extends Exception {

    public VirtualDiskServiceException() {
        super();
    }

    public VirtualDiskServiceException(String message) {
        super(message);
    }

    public VirtualDiskServiceException(Throwable cause) {
        super(cause);
    }

    public VirtualDiskServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
