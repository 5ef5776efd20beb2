/*
 * Request data naming a repository, one savepoint removal option and an optional age in days, with
 * Lombok accessors and chaining setters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Collects the savepoints of a repository that a bulk removal would take.
 */
@Data
@Accessors(chain = true)
public class CollectSavepointRemoveListRequest {

    public enum REMOVE_OPTION {
        /**
         * SAVEPOINTS_OLDER_THAN and NO_JOB_SAVEPOINTS_OLDER_THAN read olderThanDays; the corrupted
         * and missing options have no age in their names.
         */
        SAVEPOINTS_OLDER_THAN,
        CORRUPTED_SAVEPOINTS,
        MISSING_SAVEPOINTS,
        NO_JOB_SAVEPOINTS_OLDER_THAN
    }

    private BackupRepository br;
    private REMOVE_OPTION removeOption;
    /**
     * Used by the OLDER_THAN options; null means no age limit.
     */
    private Integer olderThanDays;
}
