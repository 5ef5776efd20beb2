/*
 * Signals failures of the localization services and operations. Each constructor hands its message
 * and cause unchanged to GenericServiceException, and the no-argument one passes neither.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.services.core.service.GenericServiceException;

public class ExpertLocalizationServiceException extends GenericServiceException {

    public ExpertLocalizationServiceException() {
        super();
    }

    public ExpertLocalizationServiceException(String message) {
        super(message);
    }

    public ExpertLocalizationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpertLocalizationServiceException(Throwable cause) {
        super(cause);
    }
}
