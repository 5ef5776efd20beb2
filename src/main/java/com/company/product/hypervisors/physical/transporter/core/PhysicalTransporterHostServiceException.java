/*
 * Failure type for lookups of the transporters on physical machines; its four constructors only
 * pass a message and a cause on to GenericServiceException and add no fields of their own.
 */
package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a lookup of the transporters installed on physical machines.
 */
public class PhysicalTransporterHostServiceException extends GenericServiceException {

    public PhysicalTransporterHostServiceException() {
        super();
    }

    public PhysicalTransporterHostServiceException(String message) {
        super(message);
    }

    public PhysicalTransporterHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalTransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
