/*
 * Wraps whatever cause the bucket service threw in the platform's generic service exception,
 * adding no state of its own.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the Backblaze bucket service.
 */
public class BackblazeBucketServiceException extends GenericServiceException {

    public BackblazeBucketServiceException(Throwable cause) {
        super(cause);
    }
}
