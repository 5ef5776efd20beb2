/*
 * The role services' own subtype of GenericServiceException. Each of its four constructors passes
 * the message and cause to the superclass unchanged.
 */
package com.company.product.services.security.role.core;

import com.company.product.services.core.service.GenericServiceException;

public class RoleServiceException extends GenericServiceException {

    public RoleServiceException() {
        super();
    }

    public RoleServiceException(String message) {
        super(message);
    }

    public RoleServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RoleServiceException(Throwable cause) {
        super(cause);
    }
}
