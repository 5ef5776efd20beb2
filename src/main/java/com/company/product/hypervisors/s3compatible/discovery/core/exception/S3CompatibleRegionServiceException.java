/*
 * Wraps a throwable as a failure of the region service; only a cause can be passed, and no
 * separate message.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the S3 compatible region service.
 */
public class S3CompatibleRegionServiceException extends GenericServiceException {

    public S3CompatibleRegionServiceException(Throwable cause) {
        super(cause);
    }
}
