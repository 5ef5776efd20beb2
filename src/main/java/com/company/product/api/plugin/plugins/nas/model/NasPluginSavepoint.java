/*
 * Adds one field to the shared savepoint model; toString includes the parent's fields.
 */
package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A savepoint of a file share backup as the plugin keeps it in a repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class NasPluginSavepoint extends AbstractPluginSavepoint {

    /**
     * Boxed, so null means no size was recorded.
     */
    private Long sourcesSize;
}
