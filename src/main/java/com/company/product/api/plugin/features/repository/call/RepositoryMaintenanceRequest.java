/*
 * The abstract base for repository-wide maintenance runs. Subclasses decide whether a run starts
 * or resumes, and they all carry a listener. The plugin calls report once per backup object it
 * examines. The product then answers through getNotFoundSavepoints with the reported savepoints it
 * could not match.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Starts or resumes the maintenance of a repository. The plugin reports the check state of each
 * savepoint it examines to the maintenance listener.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public abstract class RepositoryMaintenanceRequest extends AbstractRepositoryRequest {

    /**
     * Receives the savepoint check states a maintenance run finds.
     */
    public interface MaintenanceListener {

        /**
         * Has only two values. A savepoint that was not checked is reported as a null entry, not a
         * third value.
         */
        enum STATE {VERIFIED, CORRUPTED}

        /**
         * Reports the states of the savepoints of one backup object; the two arrays are aligned,
         * and a null state means the savepoint was not checked.
         */
        void report(String boUuid, String[] spUuid, STATE[] state);

        /**
         * The savepoints the product did not find for the reported UUIDs, by backup object.
         */
        Map getNotFoundSavepoints();
    }

    /**
     * The sink for check results of this run.
     */
    private MaintenanceListener maintenanceListener;

    /**
     * Forwards the shared arguments first, then stores the listener.
     */
    protected RepositoryMaintenanceRequest(PluginBackupRepository backupRepository, MaintenanceListener maintenanceListener,
            ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        super(backupRepository, progressListener, stopCheckCallback);
        this.maintenanceListener = maintenanceListener;
    }
}
