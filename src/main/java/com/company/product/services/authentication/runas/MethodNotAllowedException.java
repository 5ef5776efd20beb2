/*
 * The failure thrown for a method that the current tenant may not call; it carries only a message.
 */
package com.company.product.services.authentication.runas;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A method that the current tenant may not call.
 */
public class MethodNotAllowedException extends GenericServiceException {

    public MethodNotAllowedException(String message) {
        super(message);
    }
}
