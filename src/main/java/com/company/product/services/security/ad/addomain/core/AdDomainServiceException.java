/*
 * Checked service exception for AD domain work; every constructor passes its arguments straight to
 * GenericServiceException.
 */
package com.company.product.services.security.ad.addomain.core;

import com.company.product.services.core.service.GenericServiceException;

public class AdDomainServiceException extends GenericServiceException {

    public AdDomainServiceException() {
        super();
    }

    public AdDomainServiceException(String message) {
        super(message);
    }

    public AdDomainServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdDomainServiceException(Throwable cause) {
        super(cause);
    }
}
