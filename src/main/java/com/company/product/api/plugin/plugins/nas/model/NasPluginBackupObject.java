/*
 * Extends the shared backup object model with the list of file share savepoints, which is set and
 * read through chained Lombok accessors. toString also prints the parent's fields.
 */
package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A file share backup as the plugin keeps it in a repository, with its savepoints, oldest first.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class NasPluginBackupObject extends AbstractPluginBackupObject {

    private List<NasPluginSavepoint> savepoints;
}
