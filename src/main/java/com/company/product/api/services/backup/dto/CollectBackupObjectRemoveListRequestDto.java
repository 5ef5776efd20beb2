/*
 * Request holder with chained setters: a repository id, an option and a day count, which is a
 * boxed Integer and so may stay null when not set.
 */
package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks which backup objects of a repository the given option would remove.
 */
@Data
@Accessors(chain = true)
public class CollectBackupObjectRemoveListRequestDto {

    private Long backupRepositoryId;
    private REMOVE_OPTION removeOption;
    private Integer olderThanDays;

    public enum REMOVE_OPTION {
        NO_JOB_BACKUPS,
        NO_JOB_BACKUPS_OLDER_THAN
    }
}
