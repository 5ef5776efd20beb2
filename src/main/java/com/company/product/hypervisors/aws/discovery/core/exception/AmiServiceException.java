/*
 * Wraps an underlying cause from the AMI service into GenericServiceException through its
 * constructor.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the AMI service.
 */
public class AmiServiceException extends GenericServiceException {

    public AmiServiceException(Throwable cause) {
        super(cause);
    }
}
