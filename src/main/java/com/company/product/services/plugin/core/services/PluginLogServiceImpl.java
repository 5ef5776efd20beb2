/*
 * Adapts the caller's alerter to the plugin API's LogService: when the plugin asks for a logger it
 * gets the alerter's own, so its messages land where the caller logs.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.services.util.logging.Alerter;

import java.io.Closeable;

import org.slf4j.Logger;

/**
 * The logging that the program hands to a plugin: the plugin writes to the caller's log. The
 * caller's dump alerter is kept with it for the plugin's detailed output.
 */
public class PluginLogServiceImpl implements LogService, Closeable {

    private final Alerter alerter;
    private final Alerter alerterDump;

    public PluginLogServiceImpl(Alerter alerter, Alerter alerterDump) {
        this.alerter = alerter;
        this.alerterDump = alerterDump;
    }

    @Override
    public Logger getDefaultLogger() {
        // No logger is created here; the plugin gets whatever the alerter returns.
        return alerter.getLogger();
    }

    /**
     * The alerters belong to the caller, so nothing is released here.
     */
    @Override
    public void close() {
    }
}
