/*
 * Extends the shared savepoint model with four hardware values; Lombok generates getters, chained
 * setters, and a toString that prints the inherited fields before these four.
 */
package com.company.product.api.plugin.plugins.nutanix.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A savepoint of a Nutanix VM backup as the plugin keeps it in a repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class NutanixPluginSavepoint extends AbstractPluginSavepoint {

    /**
     * All four fields are wrapper types and stay null until set, so code that unboxes memorySize
     * or coreCount must check for null first.
     */
    private String hwVersion;
    private Long memorySize;
    private String hwUuid;
    private Integer coreCount;
}
