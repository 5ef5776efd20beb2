/*
 * Branding-specific exception type; each of the four constructors forwards unchanged to the
 * matching GenericServiceException constructor, so callers can catch branding failures separately.
 */
package com.company.product.services.branding.core;

import com.company.product.services.core.service.GenericServiceException;

public class BrandingServiceException extends GenericServiceException {

    public BrandingServiceException() {
        super();
    }

    public BrandingServiceException(String message) {
        super(message);
    }

    public BrandingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BrandingServiceException(Throwable cause) {
        super(cause);
    }
}
