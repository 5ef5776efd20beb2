/*
 * Carries a re-IP failure with an optional message and cause. Each constructor passes its
 * arguments straight to the GenericServiceException constructor of the same shape, so the base
 * decides how message and cause are kept.
 */
package com.company.product.services.job.reip.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the re-IP service.
 */
public class ReIpServiceException extends GenericServiceException {

    public ReIpServiceException() {
        super();
    }

    public ReIpServiceException(String message) {
        super(message);
    }

    public ReIpServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReIpServiceException(Throwable cause) {
        super(cause);
    }
}
