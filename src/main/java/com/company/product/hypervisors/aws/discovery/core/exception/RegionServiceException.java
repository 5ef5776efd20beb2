/*
 * Wraps a cause from the region service, handing it to the GenericServiceException constructor.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the region service.
 */
public class RegionServiceException extends GenericServiceException {

    public RegionServiceException(Throwable cause) {
        super(cause);
    }
}
