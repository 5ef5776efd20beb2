/*
 * Asks the plugin to copy one self-backup recovery point into a local file.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Copies a self-backup recovery point out of the repository into the target file.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class GetSelfBackupRequest extends AbstractRepositoryRequest {

    /**
     * Names the self-backup object; recoveryPointUuid picks one recovery point within it.
     */
    private String backupUuid;
    private String recoveryPointUuid;
    /**
     * The destination file. This type does not check whether it exists or can be written.
     */
    private File targetFile;

    /**
     * The shared arguments come first, then the object, the recovery point and the target, in
     * field order.
     */
    public GetSelfBackupRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
            StopCheckCallback stopCheckCallback, String backupUuid,
            String recoveryPointUuid, File targetFile) {
        super(backupRepository, progressListener, stopCheckCallback);
        this.backupUuid = backupUuid;
        this.recoveryPointUuid = recoveryPointUuid;
        this.targetFile = targetFile;
    }
}
