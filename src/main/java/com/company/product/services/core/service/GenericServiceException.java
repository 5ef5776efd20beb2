/*
 * The common parent of the services' checked exceptions, with the four constructors that Exception
 * itself offers.
 */
package com.company.product.services.core.service;

/**
 * Base of the services' checked exceptions.
 */
public class GenericServiceException extends Exception {

    public GenericServiceException() {
        super();
    }

    public GenericServiceException(String message) {
        super(message);
    }

    public GenericServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericServiceException(Throwable cause) {
        super(cause);
    }
}
