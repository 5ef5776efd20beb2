/*
 * Carries the options of a repository metadata repair, on top of the repository, progress listener
 * and stop check held by the base request. The three overwrite and delete flags are fixed at
 * construction. The object UUID is set only afterwards, through a setter that returns this
 * request.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Repairs a repository's metadata, or only that of one backup object when its UUID is set.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class RepositoryRepairRequest extends AbstractRepositoryRequest {

    private boolean overwriteRepositoryMetadata;
    private boolean overwriteRecoveredBackupObject;
    private boolean deleteNonRecoverableObject;
    /**
     * The constructor leaves this null. Callers fill it with setBackupObjectUuid, whose chained
     * return lets the call follow the constructor in one expression.
     */
    private String backupObjectUuid;

    public RepositoryRepairRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
            StopCheckCallback stopCheckCallback, boolean overwriteRepositoryMetadata,
            boolean overwriteRecoveredBackupObject, boolean deleteNonRecoverableObject) {
        super(backupRepository, progressListener, stopCheckCallback);
        this.overwriteRepositoryMetadata = overwriteRepositoryMetadata;
        this.overwriteRecoveredBackupObject = overwriteRecoveredBackupObject;
        this.deleteNonRecoverableObject = deleteNonRecoverableObject;
    }
}
