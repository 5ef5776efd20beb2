/*
 * Names the host, the VM by its morId, and the snapshot's name and description, all fixed in the
 * constructor and read through getters. DestroySnapshotRequest names a snapshot by the same kind
 * of name field.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * Asks for a snapshot of a VM on a free ESXi host.
 */
@Getter
@ToString
public class CreateVmSnapshotRequest {

    private VmwareHypervisorHostInfo host;
    private String vmMorId;
    private String snapshotName;
    private String snapshotDescription;

    public CreateVmSnapshotRequest(VmwareHypervisorHostInfo host, String vmMorId, String snapshotName,
                                   String snapshotDescription) {
        this.host = host;
        this.vmMorId = vmMorId;
        this.snapshotName = snapshotName;
        this.snapshotDescription = snapshotDescription;
    }
}
