/*
 * Adds a savepoint list to the shared backup-object fields. The list is held and returned by
 * reference and stays null until setSavepoints is called.
 */
package com.company.product.api.plugin.plugins.vcloud.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A vCloud VM or vApp backup as the plugin keeps it in a repository, with its savepoints, oldest
 * first.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class VcloudPluginBackupObject extends AbstractPluginBackupObject {

    private List<VcloudPluginSavepoint> savepoints;
}
