/*
 * Wraps a throwable as a failure of the discovery item service; its one constructor accepts only
 * the cause, with no separate message.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the S3 compatible discovery item service.
 */
public class S3CompatibleDiscoveryItemServiceException extends GenericServiceException {

    public S3CompatibleDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
