/*
 * The user services' subtype of GenericServiceException. All four constructors forward the message
 * and cause unchanged to the superclass.
 */
package com.company.product.services.security.user.core;

import com.company.product.services.core.service.GenericServiceException;

public class UsersServiceException extends GenericServiceException {

    public UsersServiceException() {
        super();
    }

    public UsersServiceException(String message) {
        super(message);
    }

    public UsersServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsersServiceException(Throwable cause) {
        super(cause);
    }
}
