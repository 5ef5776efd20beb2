/*
 * The base of repository requests that run long: every subclass passes the repository and both
 * optional hooks up through this constructor. Implementations poll isStopped to end early. Only
 * the repository appears in the string form.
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
 * A long-running call on a repository. The progress listener and stop callback are optional.
 */
@Getter
@Setter
@ToString(of = {"backupRepository"})
@Accessors(chain = true)
public abstract class AbstractRepositoryRequest {

    private PluginBackupRepository backupRepository;
    // May be null, so implementations must check it before reporting progress.
    private ProgressListener progressListener;
    private StopCheckCallback stopCheckCallback;

    // Protected so only subclasses build requests. Each concrete request forwards these three
    // arguments before setting its own fields.
    protected AbstractRepositoryRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
            StopCheckCallback stopCheckCallback) {
        this.backupRepository = backupRepository;
        this.progressListener = progressListener;
        this.stopCheckCallback = stopCheckCallback;
    }

    // Returns false when no callback was given, so a request without one can never be stopped this
    // way.
    public boolean isStopped() {
        return stopCheckCallback != null && stopCheckCallback.isStopped();
    }
}
