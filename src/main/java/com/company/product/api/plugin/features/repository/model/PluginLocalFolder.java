/*
 * Adds no fields, so only its type sets it apart from the other folder kinds.
 */
package com.company.product.api.plugin.features.repository.model;

/**
 * A folder on the transporter's own file system.
 */
public class PluginLocalFolder extends PluginFolder {

    public PluginLocalFolder(String path) {
        super(path);
    }
}
