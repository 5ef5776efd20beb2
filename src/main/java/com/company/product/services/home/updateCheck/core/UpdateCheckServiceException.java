/*
 * Checked exception for failed update checks, thrown for non-200 statuses, empty responses, key
 * loading errors and wrapped unexpected failures; SignatureNotValidException stays separate from
 * it.
 */
package com.company.product.services.home.updateCheck.core;

/**
 * The usual Exception constructor set; message, cause and flags go straight to the superclass.
 */
public class UpdateCheckServiceException extends Exception {

    public UpdateCheckServiceException() {
        super();
    }

    public UpdateCheckServiceException(String message) {
        super(message);
    }

    public UpdateCheckServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateCheckServiceException(Throwable cause) {
        super(cause);
    }

    public UpdateCheckServiceException(String message,
                                       Throwable cause,
                                       boolean enableSuppression,
                                       boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
