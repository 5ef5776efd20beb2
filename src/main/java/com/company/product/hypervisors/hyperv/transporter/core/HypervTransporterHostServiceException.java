/*
 * Adds no state of its own and only passes the cause to GenericServiceException.
 */
package com.company.product.hypervisors.hyperv.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any Throwable caught by the Hyperv transporter lookups and keeps it as the cause.
 */
public class HypervTransporterHostServiceException extends GenericServiceException {

    public HypervTransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
