/*
 * Adds no fields of its own, so the request type alone tells the plugin which repair to run. The
 * repository, progress listener and stop check all go to the base request.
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
 * Repairs the space reclaim of a repository that an interrupted reclaim left inconsistent.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class RepositoryRepairSpaceReclaimRequest extends AbstractRepositoryRequest {

    /**
     * All three arguments go to the base constructor unchanged, and none is checked here.
     */
    public RepositoryRepairSpaceReclaimRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
            StopCheckCallback stopCheckCallback) {
        super(backupRepository, progressListener, stopCheckCallback);
    }
}
