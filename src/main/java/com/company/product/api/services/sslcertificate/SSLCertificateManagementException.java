/*
 * One checked type for every certificate call, built either from a message or from a cause.
 */
package com.company.product.api.services.sslcertificate;

/**
 * Checked exception that the SSLCertificateManagement calls throw; a failure's cause is kept.
 */
public class SSLCertificateManagementException extends Exception {

    public SSLCertificateManagementException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public SSLCertificateManagementException(Throwable cause) {
        super(cause);
    }
}
