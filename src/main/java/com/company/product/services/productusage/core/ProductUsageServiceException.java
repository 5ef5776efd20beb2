/*
 * Exception type for the product usage service, built from a message, a cause, both or neither,
 * each passed straight to the generic service exception.
 */
package com.company.product.services.productusage.core;

import com.company.product.services.core.service.GenericServiceException;

public class ProductUsageServiceException extends GenericServiceException {

    public ProductUsageServiceException() {
    }

    public ProductUsageServiceException(String message) {
        super(message);
    }

    public ProductUsageServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Used by createAndSendProductUsageBundle to wrap failures that escape its inner
     * send-and-retry handling.
     */
    public ProductUsageServiceException(Throwable cause) {
        super(cause);
    }
}
