/*
 * Raised when a destroy finds the machine running. The four constructors forward message and cause
 * unchanged to GenericServiceException, so handlers of that type catch it.
 */
package com.company.product.services.hypervisor.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The virtual machine is running, so it may not be destroyed.
 */
public class HypervisorVmIsRunningException extends GenericServiceException {

    public HypervisorVmIsRunningException() {
        super();
    }

    public HypervisorVmIsRunningException(String message) {
        super(message);
    }

    public HypervisorVmIsRunningException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorVmIsRunningException(Throwable cause) {
        super(cause);
    }
}
