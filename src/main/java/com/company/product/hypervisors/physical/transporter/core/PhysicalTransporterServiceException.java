/*
 * Failure type declared by the add and deploy paths of the physical transporter service; each
 * constructor only forwards its message and cause to GenericServiceException and adds no fields.
 */
package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a physical transporter service call.
 */
public class PhysicalTransporterServiceException extends GenericServiceException {

    public PhysicalTransporterServiceException() {
        super();
    }

    public PhysicalTransporterServiceException(String message) {
        super(message);
    }

    public PhysicalTransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalTransporterServiceException(Throwable cause) {
        super(cause);
    }
}
