package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/* SKELETON */
public class VirtualMachineServiceCommunicationException extends Exception {

    public VirtualMachineServiceCommunicationException() {
        super();
    }

    public VirtualMachineServiceCommunicationException(String message) {
        super(message);
    }

    public VirtualMachineServiceCommunicationException(Throwable cause) {
        super(cause);
    }

    public VirtualMachineServiceCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
