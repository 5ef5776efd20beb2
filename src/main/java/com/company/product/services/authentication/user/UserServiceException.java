/*
 * The failure type for reading or changing users, with the four usual constructor forms passed
 * straight to GenericServiceException.
 */
package com.company.product.services.authentication.user;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure reading or changing the users.
 */
public class UserServiceException extends GenericServiceException {

    public UserServiceException() {
        super();
    }

    public UserServiceException(String message) {
        super(message);
    }

    public UserServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserServiceException(Throwable cause) {
        super(cause);
    }
}
