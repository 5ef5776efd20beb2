/*
 * Mutable Lombok holder with chainable setters that groups a folder, a repository UUID, an object
 * UUID, an index UUID and a list of files.
 */
package com.company.product.services.indexing.core.call;

import java.io.File;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileIndexingArchiveDataRequest {

    private File fileIndexingFolder;

    private String backupRepositoryUuid;

    private String backupObjectUuid;

    private String indexUuid;

    private List<File> files;
}
