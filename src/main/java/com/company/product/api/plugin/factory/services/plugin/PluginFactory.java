/*
 * Contract that turns a plugin type constant into a Plugin instance and reports failure through
 * the checked PluginCreateException.
 */
package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Creates the plugin for a plugin type.
 */
public interface PluginFactory {

    Plugin createPlugin(PluginConstants.PLUGIN_TYPE type) throws PluginCreateException;
}
