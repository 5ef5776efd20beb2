package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class VirtualCenterNetworkServiceException extends Exception {

    public VirtualCenterNetworkServiceException() {
        super();
    }

    public VirtualCenterNetworkServiceException(String message) {
        super(message);
    }

    public VirtualCenterNetworkServiceException(Throwable cause) {
        super(cause);
    }

    public VirtualCenterNetworkServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
