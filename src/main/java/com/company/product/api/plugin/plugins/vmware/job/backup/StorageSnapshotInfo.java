/*
 * Mutable record with chained setters. It reaches a VMware backup through VmBackupJobImpl's
 * storageSnapshotInfo field.
 */
package com.company.product.api.plugin.plugins.vmware.job.backup;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A storage snapshot that a VM backup reads from instead of a VM snapshot: the VM snapshot inside
 * it and the datastore it was taken of.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class StorageSnapshotInfo {

    private String snapshotMorId;
    private String snapshotName;
    private String snapshotDatastore;
    private String originalDatastore;
    /**
     * A primitive, so it reads false until set.
     */
    private boolean firstRun;
}
