/*
 * Contract for storage snapshot backups on one hypervisor type. It covers which device types work,
 * whether a VM or a job's items can use a snapshot, mapping of discovered datastores, and cleanup
 * reports. DefaultStorageSnapshotServiceIntegration answers every check with no support.
 */
package com.company.product.services.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;

import java.util.List;

/**
 * Backups from storage snapshots, on one kind of hypervisor.
 */
public interface StorageSnapshotServiceIntegration {

    /**
     * The kinds of storage whose snapshots can be used.
     */
    List<CommonConstants.StorageSnapshotDeviceType> getDeviceTypeSupported();

    /**
     * Per-VM counterpart of the job check below, returning the same response type.
     */
    GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(VirtualMachine vm);

    /**
     * Whether the job's items (or only the given ones) can be backed up from one storage snapshot.
     */
    GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(Job job, @N List<String> sourceVids);

    void reportRemovalSnapshotVolatileObject(Job job, VirtualMachine vm, String snapshotId);

    /**
     * Maps the datastores of the hypervisor to the storage volumes they reside on.
     */
    void scanMapping(DiscoveryItem discoveryItem);

    void removeMapping(DiscoveryItem discoveryItem);

    /**
     * The default returns false for every context.
     */
    boolean isAllSourceVmTemplate(JobRunContext jobRunContext);

    /**
     * The default returns a copy of the given vids, unfiltered, and an empty list for null.
     */
    List<String> extractSourceVmVid(List<String> vids);
}
