/*
 * Checked exception holding a message, or a cause whose toString becomes the message.
 */
package com.company.product.api.services.certificate;

/**
 * Checked exception that the CertificateManagement calls throw; a failure's cause is kept.
 */
public class CertificateManagementException extends Exception {

    public CertificateManagementException(String message) {
        super(message);
    }

    public CertificateManagementException(Throwable cause) {
        super(cause);
    }
}
