/*
 * Wraps a throwable as a discovery failure; there is only a cause-taking constructor, so no
 * separate message can be passed.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the discovery of an S3 compatible storage.
 */
public class S3CompatibleDiscoveryServiceException extends GenericServiceException {

    public S3CompatibleDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
