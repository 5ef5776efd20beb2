/*
 * Wraps a cause raised by the availability zone service, handing it to the GenericServiceException
 * constructor.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the availability zone service.
 */
public class AvailabilityZoneServiceException extends GenericServiceException {

    public AvailabilityZoneServiceException(Throwable cause) {
        super(cause);
    }
}
