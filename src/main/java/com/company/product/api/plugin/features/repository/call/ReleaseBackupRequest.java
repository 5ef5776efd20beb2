/*
 * Identifies one savepoint of one backup object for releaseBackup.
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
 * Releases a savepoint that a job kept open in the repository.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class ReleaseBackupRequest extends AbstractRepositoryRequest {

    private String backupUuid;
    /**
     * Selects the savepoint within the object named by backupUuid.
     */
    private String savepointUuid;

    /**
     * The shared arguments come first, then the two UUIDs. Both are Strings, so swapping them
     * still compiles.
     */
    public ReleaseBackupRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
            StopCheckCallback stopCheckCallback, String backupUuid, String savepointUuid) {
        super(backupRepository, progressListener, stopCheckCallback);
        this.backupUuid = backupUuid;
        this.savepointUuid = savepointUuid;
    }
}
