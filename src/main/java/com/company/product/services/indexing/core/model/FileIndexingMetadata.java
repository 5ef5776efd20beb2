/*
 * Groups the savepoint UUID, job ID and name, VM name and version of a file indexing job, with
 * chainable setters.
 */
package com.company.product.services.indexing.core.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 *
 * Contains metadata of file indexing jobs
 *
 */
@Data
@Accessors(chain = true)
public class FileIndexingMetadata {

    private String savepointUuid;
    private long jobId;
    private String jobName;
    private String vmName;
    private String version;

}
