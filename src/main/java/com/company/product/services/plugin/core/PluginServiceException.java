/*
 * Exception type of the plugin service; its constructors pass message and cause unchanged to
 * GenericServiceException.
 */
package com.company.product.services.plugin.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the plugin service when a plugin can't be reached or fails.
 */
public class PluginServiceException extends GenericServiceException {

    public PluginServiceException() {
        super();
    }

    public PluginServiceException(String message) {
        super(message);
    }

    public PluginServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginServiceException(Throwable cause) {
        super(cause);
    }
}
