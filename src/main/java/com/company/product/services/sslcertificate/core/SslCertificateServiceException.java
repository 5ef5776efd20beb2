/*
 * Error type of the SSL certificate service; its four constructors pass message and cause straight
 * to GenericServiceException and add no state or behavior.
 */
package com.company.product.services.sslcertificate.core;

import com.company.product.services.core.service.GenericServiceException;

public class SslCertificateServiceException extends GenericServiceException {

    public SslCertificateServiceException() {
        super();
    }

    public SslCertificateServiceException(String message) {
        super(message);
    }

    public SslCertificateServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SslCertificateServiceException(Throwable cause) {
        super(cause);
    }
}
