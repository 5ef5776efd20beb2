package com.company.product.api.plugin.plugins.generic.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.ToString;

/**
 * A savepoint of a backup that belongs to no hypervisor, such as a self-backup of the product, as
 * the plugin keeps it in a repository.
 */
@ToString(callSuper = true)
public class GenericPluginSavepoint extends AbstractPluginSavepoint {
}
