/*
 * Inputs of EsxManagementService.createVmSnapshot. All four are fixed at construction, since the
 * class has getters and no setters.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * Asks for a snapshot of a VM of a vCloud vCenter.
 */
@Getter
@ToString
public class CreateVmSnapshotRequest {

    private VcloudHypervisorHostInfo host;
    /**
     * The VM is given by its managed object id in the vCenter of host.
     */
    private String vmMorId;
    private String snapshotName;
    /**
     * Free text stored with the snapshot. Nothing here requires it to be set.
     */
    private String snapshotDescription;

    public CreateVmSnapshotRequest(VcloudHypervisorHostInfo host, String vmMorId, String snapshotName,
                                   String snapshotDescription) {
        this.host = host;
        this.vmMorId = vmMorId;
        this.snapshotName = snapshotName;
        this.snapshotDescription = snapshotDescription;
    }
}
