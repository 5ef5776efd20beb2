/*
 * Adds nothing to GenericServiceException but its type: each constructor forwards the message, the
 * cause or both unchanged, so a catch on this class singles out the failures thrown as it.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.core.service.GenericServiceException;

public class GenericTransporterDeploymentServiceException extends GenericServiceException {

    public GenericTransporterDeploymentServiceException() {
        super();
    }

    public GenericTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public GenericTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
