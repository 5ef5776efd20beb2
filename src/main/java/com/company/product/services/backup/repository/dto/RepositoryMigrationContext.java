/*
 * Holds the mutable working state of one repository migration: the target repository lock, source
 * and target transporter load responses, savepoints migrated so far, two retry counters with the
 * kind of retry wanted, repository ids to exclude, an opaque byte state and the last data-copy
 * request. Lombok generates getters and chaining setters for every field.
 */
package com.company.product.services.backup.repository.dto;

import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.util.lock.model.LockResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class RepositoryMigrationContext {
    private LockResult targetRepositoryLock;

    private AssignTransporterLoadResponse sourceTransporterLoadResponse;

    private AssignTransporterLoadResponse targetTransporterLoadResponse;

    private List<Savepoint> migratedSavepoint;

    /**
     * Package-private yet still given accessors by the class-level Lombok annotations;
     * resetStateForBackupObject zeroes it and its federated twin together.
     */
    int retryCount = 0;

    int retryFederatedCount = 0;

    /**
     * Defaults to NONE, so isNormalRetry and willRetry are false until it is set.
     */
    private RETRY_TYPE retryType = RETRY_TYPE.NONE;

    private List<Long> excludedRepositoryIds = null;

    private byte[] customState = null;

    private RunDataCopyRequest lastRunRequest = null;


    /**
     * Creates the list on first use; duplicates are kept.
     */
    public void addMigratedSavepoint(Savepoint savepoint) {
        if (migratedSavepoint == null) {
            migratedSavepoint = new ArrayList<>();
        }

        migratedSavepoint.add(savepoint);
    }

    /**
     * Empties the list but keeps it, so later adds reuse it; a null list stays null.
     */
    public void cleanMigratedSavepoint() {
        if (migratedSavepoint != null) {
            migratedSavepoint.clear();
        }
    }

    public void increaseRetry() {
        retryCount += 1;
    }

    public void increaseRetryFederated() {
        retryFederatedCount += 1;
    }

    /**
     * Creates the list lazily and skips ids already present through a linear scan, so adding 7
     * twice leaves [7].
     */
    public void addExcludedRepositoryId(Long id){
        if (excludedRepositoryIds == null){
            excludedRepositoryIds = new ArrayList<>();
        }
        if(!excludedRepositoryIds.contains(id)){
            excludedRepositoryIds.add(id);
        }
    }

    /**
     * Resets only the two counters; retryType, the lists and the other fields keep their values.
     */
    public void resetStateForBackupObject(){
        this.retryCount = 0;
        this.retryFederatedCount = 0;
    }

    public boolean isNormalRetry() {
        return RETRY_TYPE.NORMAL.equals(getRetryType());
    }

    @Override
    public String toString() {
        // Lists savepoints by UUID joined with ", ", or prints null when none were ever added;
        // locks and responses are left out.
        return "RepositoryMigrationContext{" +
                "retryCount=" + retryCount +
                ", retryFederatedCount=" + retryFederatedCount +
                ", retryType=" + retryType +
                ", migratedSavepoint=" + (migratedSavepoint == null ? null
                : migratedSavepoint.stream().map(e->e.getUuid()).collect(Collectors.joining(", "))) +
                '}';
    }

    public enum RETRY_TYPE {
        NONE,
        NORMAL,
        FEDERATED;

        public boolean willRetry() {
            // True for both NORMAL and FEDERATED.
            return !NONE.equals(this);
        }

        public boolean willRetryFederated() {
            return FEDERATED.equals(this);
        }
    }
}
