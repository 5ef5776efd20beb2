/*
 * Adds share credentials and mount options to the base folder path. toString includes the base
 * path but leaves the password out.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A folder on a CIFS share, reached with the given credentials and mount options.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"password"})
@Accessors(chain = true)
public class PluginCifsFolder extends PluginFolder {

    private String username;
    private String password;
    private String advancedMountOptions;

    // Shorthand for a share with no extra mount options; it delegates with null for
    // advancedMountOptions.
    public PluginCifsFolder(String path, String username, String password) {
        this(path, username, password, null);
    }

    public PluginCifsFolder(String path, String username, String password, String advancedMountOptions) {
        super(path);
        this.username = username;
        this.password = password;
        this.advancedMountOptions = advancedMountOptions;
    }
}
