/*
 * Unlike the power requests, this one has no setters: host, VM id and snapshot name are all fixed
 * by the constructor and only read afterwards.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * Asks to revert a VM on a free ESXi host to one of its snapshots.
 */
@Getter
@ToString
public class RevertVmFromSnapshotRequest {

    private VmwareHypervisorHostInfo host;
    private String vmMorId;
    /**
     * The snapshot is picked by its name.
     */
    private String snapshotName;

    public RevertVmFromSnapshotRequest(VmwareHypervisorHostInfo host, String vmMorId, String snapshotName) {
        this.host = host;
        this.vmMorId = vmMorId;
        this.snapshotName = snapshotName;
    }
}
