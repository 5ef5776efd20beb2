/*
 * Wraps a VPC service failure in the generic service exception type, passing the original
 * throwable up as cause.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the VPC service.
 */
public class VpcServiceException extends GenericServiceException {

    public VpcServiceException(Throwable cause) {
        super(cause);
    }
}
