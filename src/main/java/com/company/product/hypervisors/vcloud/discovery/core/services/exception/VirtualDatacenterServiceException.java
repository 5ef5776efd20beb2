package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class VirtualDatacenterServiceException extends Exception {

    public VirtualDatacenterServiceException() {
        super();
    }

    public VirtualDatacenterServiceException(String message) {
        super(message);
    }

    public VirtualDatacenterServiceException(Throwable cause) {
        super(cause);
    }

    public VirtualDatacenterServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
