package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class OrganizationServiceException extends Exception {

    public OrganizationServiceException() {
        super();
    }

    public OrganizationServiceException(String message) {
        super(message);
    }

    public OrganizationServiceException(Throwable cause) {
        super(cause);
    }

    public OrganizationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
