/*
 * Lombok generates getters and setters that return this, so one instance per VM is built in a
 * single chained expression and kept in the run's VM map under its source vid.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a backup from a storage snapshot keeps for one VM: the VM and its snapshot on the
 * hypervisor, the hypervisor snapshot it had before, the outcome of its integrity check and its
 * change tracking mode, all decided before the storage snapshot was taken.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StorageSnapshotVmInfo {

    private String vid;
    private String vmName;
    private String vmPath;
    private String vmMorId;
    private String vmSnapshotMorId;
    private String vmSnapshotName;
    /**
     * This is the hypervisor snapshot id that cleanupVmSnapshot destroys. It is set to null once
     * destroyed, and a null id is skipped by later cleanups.
     */
    private String originalSnapshotId;
    private boolean firstRun;
    private RunIctOnSourceObjectResponse ictOnSourceObject;
    private GetDifferentialModeResponse differentialModeResponse;
}
