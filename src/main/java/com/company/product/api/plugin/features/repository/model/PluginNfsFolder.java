/*
 * Adds NFS mount options to the base folder path. Unlike the CIFS folder, it takes no credentials,
 * and toString includes the base path.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A folder on an NFS share, mounted with the given options.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class PluginNfsFolder extends PluginFolder {

    private String advancedMountOptions;

    /**
     * The options may be null, since there is no shorter constructor that fills them.
     */
    public PluginNfsFolder(String path, String advancedMountOptions) {
        super(path);
        this.advancedMountOptions = advancedMountOptions;
    }
}
