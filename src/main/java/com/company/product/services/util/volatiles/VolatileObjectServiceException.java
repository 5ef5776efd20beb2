/*
 * Exception for failures of the volatile object services. The constructors only pass their
 * arguments to GenericServiceException, and removePluginObject uses it to wrap any other
 * throwable.
 */
package com.company.product.services.util.volatiles;

import com.company.product.services.core.service.GenericServiceException;

public class VolatileObjectServiceException extends GenericServiceException {

    public VolatileObjectServiceException() {
        super();
    }

    public VolatileObjectServiceException(String message) {
        super(message);
    }

    public VolatileObjectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VolatileObjectServiceException(Throwable cause) {
        super(cause);
    }
}
