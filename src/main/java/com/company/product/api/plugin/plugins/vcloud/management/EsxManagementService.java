/*
 * Both operations take a request that holds the vCenter connection, the VM's managed object id and
 * a snapshot name. Each returns a response with a success flag and a Throwable instead of raising
 * it. A revert request names its snapshot only by that name.
 */
package com.company.product.api.plugin.plugins.vcloud.management;

import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotResponse;

/**
 * Manages snapshots of the VMs of a vCloud vCenter. A failure is reported in the response, not
 * thrown.
 */
public interface EsxManagementService {

    CreateVmSnapshotResponse createVmSnapshot(CreateVmSnapshotRequest request);

    RevertVmFromSnapshotResponse revertVmFromSnapshot(RevertVmFromSnapshotRequest request);
}
