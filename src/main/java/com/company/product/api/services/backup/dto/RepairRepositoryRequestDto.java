/*
 * Request holder: a repository id, a boxed backupObjectId that may be null, and four primitive
 * flags that default to false when unset.
 */
package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Repairs a repository, or one backup object in it, with the given options.
 */
@Data
@Accessors(chain = true)
public class RepairRepositoryRequestDto {

    private Long repositoryId;
    private Long backupObjectId;
    private boolean overwriteRepositoryMetadata;
    private boolean overwriteRecoveredBackupObject;
    private boolean deleteNonRecoverableObject;
    private boolean verifyBackupObject;
}
