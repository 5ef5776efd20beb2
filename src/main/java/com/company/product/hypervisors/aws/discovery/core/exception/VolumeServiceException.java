/*
 * Wraps a volume service failure in the shared generic service exception, passing the original
 * throwable to it as cause.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the volume service.
 */
public class VolumeServiceException extends GenericServiceException {

    public VolumeServiceException(Throwable cause) {
        super(cause);
    }
}
