/*
 * Adds the list of generic savepoints to the common backup object; Lombok supplies chained
 * accessors and a toString that includes the parent's fields.
 */
package com.company.product.api.plugin.plugins.generic.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A backup that belongs to no hypervisor, such as a self-backup of the product, as the plugin keeps
 * it in a repository, with its savepoints, oldest first.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class GenericPluginBackupObject extends AbstractPluginBackupObject {

    /**
     * Oldest-first order is not enforced here; the list is stored as set.
     */
    private List<GenericPluginSavepoint> savepoints;
}
