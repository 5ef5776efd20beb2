/*
 * Adds originalId to the shared savepoint model, with a Lombok getter, a chained setter, and a
 * toString that includes the inherited fields.
 */
package com.company.product.api.plugin.plugins.office365.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A savepoint of a Microsoft 365 item backup as the plugin keeps it in a repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class Office365PluginSavepoint extends AbstractPluginSavepoint {

    private String originalId;
}
