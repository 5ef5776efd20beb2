/*
 * Indexing instruction for one volume, built with the three-argument constructor or with the
 * no-argument one plus chainable setters.
 */
package com.company.product.api.plugin.features.indexing.model;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Indexes the files of one volume of a savepoint: the volume, the path (its drive label) to
 * index, and the folders to skip.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class FileIndexingTask {

    private String uuid;
    private String path;
    /**
     * Folders left out of the index; the list is stored as given rather than copied.
     */
    private List<String> skippedFolders;

    public FileIndexingTask(String uuid, String path, List<String> skippedFolders) {
        this.uuid = uuid;
        this.path = path;
        this.skippedFolders = skippedFolders;
    }
}
