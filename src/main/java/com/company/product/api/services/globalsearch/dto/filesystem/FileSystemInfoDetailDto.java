/*
 * Locates a found file: the job, backup object and savepoint by id, and the repository by storage
 * vid and name. Two primitive flags, false unless set, tell whether the repository is accessible
 * and whether it is attached.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Where a found file is kept: its job, backup, savepoint and repository.
 */
@Data
@Accessors(chain = true)
public class FileSystemInfoDetailDto {

    private String jobName;
    private Long jobId;
    private Long backupObjectId;
    private String backupObjectName;
    private Long savepointId;
    private String targetStorageVid;
    private String backupRepositoryName;
    private boolean backupRepositoryAccessible;
    private boolean backupRepositoryAttached;
}
