/*
 * Signals an update server address that cannot be used. Each constructor passes its message and
 * cause straight on to GenericServiceException, so handlers of that type catch it as well.
 */
package com.company.product.services.home.server;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The update server address cannot be used.
 */
public class UpdateServerUnableUrlException extends GenericServiceException {

    public UpdateServerUnableUrlException() {
        super();
    }

    public UpdateServerUnableUrlException(String message) {
        super(message);
    }

    public UpdateServerUnableUrlException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateServerUnableUrlException(Throwable cause) {
        super(cause);
    }
}
