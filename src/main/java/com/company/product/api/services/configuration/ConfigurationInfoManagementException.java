/*
 * Checked exception with a message constructor and a cause constructor; the latter keeps the cause
 * and takes its toString as the message.
 */
package com.company.product.api.services.configuration;

/**
 * Checked exception that the ConfigurationInfoManagement calls throw; a failure's cause is kept.
 */
public class ConfigurationInfoManagementException extends Exception {

    public ConfigurationInfoManagementException(String message) {
        super(message);
    }

    public ConfigurationInfoManagementException(Throwable cause) {
        super(cause);
    }
}
