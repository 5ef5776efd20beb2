/*
 * Checked exception that EncryptionUtils uses for missing inputs and wrapped crypto provider
 * failures, built from a message, a cause, or both.
 */
package com.company.product.utils.encryption;

/**
 * Thrown when data can't be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
