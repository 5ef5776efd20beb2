package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class VirtualMachineServiceException extends Exception {

    public VirtualMachineServiceException() {
        super();
    }

    public VirtualMachineServiceException(String message) {
        super(message);
    }

    public VirtualMachineServiceException(Throwable cause) {
        super(cause);
    }

    public VirtualMachineServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
