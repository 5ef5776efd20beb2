package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class VcloudDirectorServiceException extends Exception {

    public VcloudDirectorServiceException() {
        super();
    }

    public VcloudDirectorServiceException(String message) {
        super(message);
    }

    public VcloudDirectorServiceException(Throwable cause) {
        super(cause);
    }

    public VcloudDirectorServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
