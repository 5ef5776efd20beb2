/*
 * Carries nothing beyond GenericServiceException: the four constructors call the matching
 * superclass constructor with the same arguments, so it serves only as a type to throw and catch.
 */
package com.company.product.services.transporter.deploy;

import com.company.product.services.core.service.GenericServiceException;

public class WindowsTransporterDeploymentServiceException extends GenericServiceException {

    public WindowsTransporterDeploymentServiceException() {
        super();
    }

    public WindowsTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public WindowsTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WindowsTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
