/*
 * Checked exception that carries either a message or a wrapped cause, so callers of createPlugin
 * must catch or declare it.
 */
package com.company.product.api.plugin.factory.services.plugin;

/**
 * Thrown by a PluginFactory that cannot create the plugin asked for.
 */
public class PluginCreateException extends Exception {

    public PluginCreateException(String message) {
        super(message);
    }

    /**
     * The cause-only constructor leaves the message to Exception(Throwable), which uses
     * cause.toString().
     */
    public PluginCreateException(Throwable cause) {
        super(cause);
    }
}
