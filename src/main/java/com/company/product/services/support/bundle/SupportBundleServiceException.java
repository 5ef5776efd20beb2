/*
 * Exception type of the support bundle service, with the usual four constructors passing message
 * and cause to GenericServiceException; cancelling a bundle may throw it, and the send operation
 * catches it when recording an error fails.
 */
package com.company.product.services.support.bundle;

import com.company.product.services.core.service.GenericServiceException;

public class SupportBundleServiceException extends GenericServiceException {

    public SupportBundleServiceException() {
        super();
    }

    public SupportBundleServiceException(String message) {
        super(message);
    }

    public SupportBundleServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SupportBundleServiceException(Throwable cause) {
        super(cause);
    }
}
