/*
 * A GenericServiceException for failures in savepoint processing integrations; each constructor
 * forwards message and cause unchanged to the parent, so callers can wrap a lower failure.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.services.core.service.GenericServiceException;

public class SavepointProcessingIntegrationException extends GenericServiceException {

    public SavepointProcessingIntegrationException() {
        super();
    }

    public SavepointProcessingIntegrationException(String message) {
        super(message);
    }

    public SavepointProcessingIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SavepointProcessingIntegrationException(Throwable cause) {
        super(cause);
    }
}
