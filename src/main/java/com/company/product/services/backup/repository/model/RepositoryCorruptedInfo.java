/*
 * Bundles three id sets from a corruption check and answers counts and yes-or-no questions from
 * their sizes alone.
 */
package com.company.product.services.backup.repository.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Which backups of a repository were not found, and which savepoints were not found or are
 * corrupted, by id.
 */
@AllArgsConstructor
@Getter
public class RepositoryCorruptedInfo {
    /**
     * None of the sets is null-checked, and every count or check calls size or isEmpty on them, so
     * all three must be non-null.
     */
    private final Set<Long> notFoundBackupObjectIdList;
    private final Set<Long> notFoundSavepointIdList;
    private final Set<Long> corruptedSavepointIdList;

    public int getTotalNotFoundBackupObject() {
        return notFoundBackupObjectIdList.size();
    }

    public int getTotalNotFoundSavepoint() {
        return notFoundSavepointIdList.size();
    }

    public int getTotalCorruptedSavepoint() {
        return corruptedSavepointIdList.size();
    }

    public boolean hasNotFoundBackupObject() {
        return !notFoundBackupObjectIdList.isEmpty();
    }

    /**
     * True when either savepoint set has an entry; not-found backup objects are reported
     * separately by hasNotFoundBackupObject.
     */
    public boolean hasCorruptedOrNotFoundSavepoint() {
        return !notFoundSavepointIdList.isEmpty() || !corruptedSavepointIdList.isEmpty();
    }
}
