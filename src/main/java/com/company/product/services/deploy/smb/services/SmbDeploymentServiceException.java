/*
 * Carries a failed SMB call out of the service. Its four constructors hand message and cause
 * straight to GenericServiceException. The implementation creates it directly for bad input and
 * through SmbSession.wrap for failures during a call.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of a file or service operation on a Windows host over SMB.
 */
public class SmbDeploymentServiceException extends GenericServiceException {

    public SmbDeploymentServiceException() {
        super();
    }

    public SmbDeploymentServiceException(String message) {
        super(message);
    }

    public SmbDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmbDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
