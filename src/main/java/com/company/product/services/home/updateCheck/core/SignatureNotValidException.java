/*
 * Checked exception for signed update-check content that fails verification. CallHomeDialogService
 * rethrows it unwrapped, so callers can tell a bad signature from other failures.
 */
package com.company.product.services.home.updateCheck.core;

/**
 * The usual Exception constructor set; message, cause and flags go straight to the superclass.
 */
public class SignatureNotValidException extends Exception {

    public SignatureNotValidException() {
        super();
    }

    public SignatureNotValidException(String message) {
        super(message);
    }

    public SignatureNotValidException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignatureNotValidException(Throwable cause) {
        super(cause);
    }

    public SignatureNotValidException(String message,
                                      Throwable cause,
                                      boolean enableSuppression,
                                      boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
