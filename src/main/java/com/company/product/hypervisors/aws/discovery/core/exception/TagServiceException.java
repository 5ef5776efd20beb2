/*
 * Wraps a tag service failure in the generic service exception type, handing the original
 * throwable up as cause.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the tag service.
 */
public class TagServiceException extends GenericServiceException {

    public TagServiceException(Throwable cause) {
        super(cause);
    }
}
