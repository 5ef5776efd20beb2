/*
 * A general failure of SSH communication. Its constructors pass message and cause unchanged to
 * GenericServiceException, and SshUtils sorts it into none of its categories.
 */
package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of an SSH connection or command.
 */
public class SshCommunicationServiceException extends GenericServiceException {

    public SshCommunicationServiceException() {
        super();
    }

    public SshCommunicationServiceException(String message) {
        super(message);
    }

    public SshCommunicationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SshCommunicationServiceException(Throwable cause) {
        super(cause);
    }
}
