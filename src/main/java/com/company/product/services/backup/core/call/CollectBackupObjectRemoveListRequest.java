/*
 * Request data naming a repository, one removal option and an optional age in days, with Lombok
 * accessors and chaining setters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Collects the backups of a repository that a bulk removal would take.
 */
@Data
@Accessors(chain = true)
public class CollectBackupObjectRemoveListRequest {

    public enum REMOVE_OPTION {
        NO_JOB_BACKUPS,
        /**
         * This is the only OLDER_THAN option here, so olderThanDays matters only when it is
         * chosen.
         */
        NO_JOB_BACKUPS_OLDER_THAN
    }

    private BackupRepository br;
    private REMOVE_OPTION removeOption;
    /**
     * Used by the OLDER_THAN options; null means no age limit.
     */
    private Integer olderThanDays;
}
