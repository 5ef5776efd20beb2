/*
 * Wraps a cause thrown by the S3 bucket service, passing it to GenericServiceException's
 * constructor.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the S3 bucket service.
 */
public class AmazonS3BucketServiceException extends GenericServiceException {

    public AmazonS3BucketServiceException(Throwable cause) {
        super(cause);
    }
}
