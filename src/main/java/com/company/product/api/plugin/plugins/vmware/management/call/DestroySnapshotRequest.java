/*
 * Names the host, the VM by its morId and the snapshot by name, all set once in the constructor;
 * unlike CreateVmSnapshotRequest it has no description.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * Asks to remove a snapshot of a VM on a free ESXi host.
 */
@Getter
@ToString
public class DestroySnapshotRequest {

    private VmwareHypervisorHostInfo host;
    private String vmMorId;
    private String snapshotName;

    public DestroySnapshotRequest(VmwareHypervisorHostInfo host, String vmMorId, String snapshotName) {
        this.host = host;
        this.vmMorId = vmMorId;
        this.snapshotName = snapshotName;
    }
}
