/*
 * The four constructors forward to the matching GenericServiceException constructors.
 * OracleRmanTransporterHostService throws this exception through the cause-only constructor,
 * wrapping every failure it catches.
 */
package com.company.product.hypervisors.oraclerman.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a lookup of the transporters installed on database hosts.
 */
public class OracleRmanTransporterHostServiceException extends GenericServiceException {

    public OracleRmanTransporterHostServiceException() {
        super();
    }

    public OracleRmanTransporterHostServiceException(String message) {
        super(message);
    }

    public OracleRmanTransporterHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OracleRmanTransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
