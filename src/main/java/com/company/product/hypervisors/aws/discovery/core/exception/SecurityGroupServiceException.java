/*
 * Wraps any failure raised during security group service work in the shared generic service
 * exception, keeping it as cause.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the security group service.
 */
public class SecurityGroupServiceException extends GenericServiceException {

    public SecurityGroupServiceException(Throwable cause) {
        super(cause);
    }
}
