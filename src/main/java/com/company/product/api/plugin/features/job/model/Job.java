/*
 * Declares no methods, so callers narrow a Job to StatefulJob, BackupEncryptionJob or a plugin's
 * own type to reach any data.
 */
package com.company.product.api.plugin.features.job.model;

/**
 * A job that a plugin runs. Each plugin defines its own job types; this is their common type.
 */
public interface Job {

    /**
     * The state a plugin reports while a job runs. DATA_COPY marks the phase in which data is
     * transferred; SUCCEEDED, FAILED and STOPPED are final.
     */
    enum JobState {
        RUNNING,
        DATA_COPY,
        SUCCEEDED,
        FAILED,
        STOPPED
    }
}
