/*
 * Exception of the product qualified lead service; the four constructors pass message and cause
 * unchanged to GenericServiceException, so it carries nothing beyond them.
 */
package com.company.product.services.home.pql.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure reading the product qualified lead settings.
 */
public class ProductQualifiedLeadServiceException extends GenericServiceException {

    public ProductQualifiedLeadServiceException() {
        super();
    }

    public ProductQualifiedLeadServiceException(String message) {
        super(message);
    }

    public ProductQualifiedLeadServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProductQualifiedLeadServiceException(Throwable cause) {
        super(cause);
    }
}
