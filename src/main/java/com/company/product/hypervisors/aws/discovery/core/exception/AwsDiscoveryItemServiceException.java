/*
 * Wraps a cause from the AWS discovery item service, handing it to the GenericServiceException
 * constructor.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the AWS discovery item service.
 */
public class AwsDiscoveryItemServiceException extends GenericServiceException {

    public AwsDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
