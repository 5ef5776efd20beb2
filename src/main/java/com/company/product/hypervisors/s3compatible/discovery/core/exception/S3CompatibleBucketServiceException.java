/*
 * Wraps a throwable as a failure of the bucket service; the single constructor takes only a cause,
 * so no separate message can be given.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the S3 compatible bucket service.
 */
public class S3CompatibleBucketServiceException extends GenericServiceException {

    public S3CompatibleBucketServiceException(Throwable cause) {
        super(cause);
    }
}
