/*
 * Adds sourcesSize to the shared savepoint model, with a Lombok getter, a chained setter, and a
 * toString that includes the inherited fields.
 */
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A savepoint of a file-level backup of a physical machine backup as the plugin keeps it in a
 * repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class FileLevelPluginSavepoint extends AbstractPluginSavepoint {

    /**
     * A Long wrapper, so an unset size is null, which is distinct from 0.
     */
    private Long sourcesSize;
}
