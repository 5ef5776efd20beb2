/*
 * Inputs of revertVmFromSnapshot, fixed at construction. Unlike the create request it carries no
 * description.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * Asks to revert a VM of a vCloud vCenter to one of its snapshots.
 */
@Getter
@ToString
public class RevertVmFromSnapshotRequest {

    private VcloudHypervisorHostInfo host;
    private String vmMorId;
    /**
     * The only way the snapshot is named.
     */
    private String snapshotName;

    public RevertVmFromSnapshotRequest(VcloudHypervisorHostInfo host, String vmMorId, String snapshotName) {
        this.host = host;
        this.vmMorId = vmMorId;
        this.snapshotName = snapshotName;
    }
}
