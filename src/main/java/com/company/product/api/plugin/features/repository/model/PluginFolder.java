/*
 * Holds the one path that every folder kind shares. The constructor is protected, so only
 * subclasses create folders, yet the path can still change through the chained setter.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A folder outside the repositories that a plugin writes to, such as an export target.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public abstract class PluginFolder {

    private String path;

    protected PluginFolder(String path) {
        this.path = path;
    }
}
