/*
 * Keeps the hardware facts of a backed-up physical machine next to the savepoint fields shared
 * through the superclass. Lombok makes chained setters that return this, and toString also prints
 * the superclass fields.
 */
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A savepoint of a physical machine backup as the plugin keeps it in a repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class PhysicalPluginSavepoint extends AbstractPluginSavepoint {

    private String biosGuid;
    private Integer coreCount;
    private Long memorySize;
    private String os;
}
