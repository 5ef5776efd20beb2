/*
 * Wraps a failure from subnet service work in the shared generic service exception, passing the
 * original throwable as cause.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the subnet service.
 */
public class SubnetServiceException extends GenericServiceException {

    public SubnetServiceException(Throwable cause) {
        super(cause);
    }
}
