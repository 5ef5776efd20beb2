/*
 * Each constructor passes its message and cause unchanged to GenericServiceException; the category
 * services wrap any Throwable of their own work in it.
 */
package com.company.product.services.globalsearch.facade;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the global search.
 */
public class GlobalSearchServiceException extends GenericServiceException {

    public GlobalSearchServiceException() {
        super();
    }

    public GlobalSearchServiceException(String message) {
        super(message);
    }

    public GlobalSearchServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GlobalSearchServiceException(Throwable cause) {
        super(cause);
    }
}
