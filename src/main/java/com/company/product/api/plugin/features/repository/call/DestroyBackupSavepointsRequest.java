/*
 * Names one backup object and the list of savepoints to destroy in it, together with the usual
 * repository and hooks.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Destroys savepoints of one backup object.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class DestroyBackupSavepointsRequest extends AbstractRepositoryRequest {

    /**
     * The object that every entry in spDestroyList belongs to.
     */
    private String backupUuid;
    /**
     * Each entry describes one savepoint to destroy. The list is kept as given, so later changes
     * by the caller show through.
     */
    private List<SavepointDestroyInfo> spDestroyList;

    /**
     * The shared arguments come first, then the object UUID and the list.
     */
    public DestroyBackupSavepointsRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
            StopCheckCallback stopCheckCallback, String backupUuid,
            List<SavepointDestroyInfo> spDestroyList) {
        super(backupRepository, progressListener, stopCheckCallback);
        this.backupUuid = backupUuid;
        this.spDestroyList = spDestroyList;
    }
}
