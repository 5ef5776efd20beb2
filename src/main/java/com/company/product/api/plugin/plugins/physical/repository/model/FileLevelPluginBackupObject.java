/*
 * Extends the shared backup object model with a list of file-level savepoints; Lombok supplies a
 * getter, a chained setter, and a toString that prints the inherited fields first.
 */
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A file-level backup of a physical machine backup as the plugin keeps it in a repository, with
 * its savepoints, oldest first.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class FileLevelPluginBackupObject extends AbstractPluginBackupObject {

    /**
     * Null until set; each element is printed through its own toString.
     */
    private List<FileLevelPluginSavepoint> savepoints;
}
