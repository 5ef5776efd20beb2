/*
 * Request holder shaped like the backup object variant but with its own REMOVE_OPTION enum;
 * olderThanDays is a boxed Integer, so it may stay null when not set.
 */
package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks which savepoints of a repository the given option would remove.
 */
@Data
@Accessors(chain = true)
public class CollectSavepointRemoveListRequestDto {

    private Long backupRepositoryId;
    private REMOVE_OPTION removeOption;
    private Integer olderThanDays;

    public enum REMOVE_OPTION {
        SAVEPOINTS_OLDER_THAN,
        CORRUPTED_SAVEPOINTS,
        MISSING_SAVEPOINTS,
        NO_JOB_SAVEPOINTS_OLDER_THAN
    }
}
