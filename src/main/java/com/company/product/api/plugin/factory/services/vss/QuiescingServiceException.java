/*
 * Checked exception thrown by QuiescingService.freeze, built from either a message or a wrapped
 * cause.
 */
package com.company.product.api.plugin.factory.services.vss;

/**
 * Thrown when a machine cannot be quiesced.
 */
public class QuiescingServiceException extends Exception {

    public QuiescingServiceException(String message) {
        super(message);
    }

    public QuiescingServiceException(Throwable cause) {
        super(cause);
    }
}
