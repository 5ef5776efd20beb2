/*
 * Turns create, revert and destroy snapshot calls for a virtual machine into
 * DoVmSnapshotActionRequest objects. Each request goes to
 * HypervisorDiscoveryService.doSnapshotAction, and its response is returned unchanged. No state is
 * kept, and HypervisorDiscoveryServiceException passes straight to the caller.
 */
package com.company.product.services.snapshot;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Snapshots of virtual machines, made through the machine's hypervisor.
 */
@Service
public class SnapshotService {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    public DoVmSnapshotActionResponse createSnapshot(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        // Creating refers to no existing snapshot, so the snapshot id argument is null.
        return hypervisorDiscoveryService.doSnapshotAction(
                new DoVmSnapshotActionRequest(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.CREATE, vm, null));
    }

    public DoVmSnapshotActionResponse revertToSnapshot(VirtualMachine vm, String snapshotId) throws HypervisorDiscoveryServiceException {
        // The snapshotId picks the snapshot to go back to; it is passed on without any check.
        return hypervisorDiscoveryService.doSnapshotAction(
                new DoVmSnapshotActionRequest(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.REVERT, vm, snapshotId));
    }

    public DoVmSnapshotActionResponse destroySnapshot(VirtualMachine vm, String snapshotId) throws HypervisorDiscoveryServiceException {
        // Same request shape as revert, with the DESTROY action and the id of the snapshot to
        // remove.
        return hypervisorDiscoveryService.doSnapshotAction(
                new DoVmSnapshotActionRequest(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.DESTROY, vm, snapshotId));
    }
}
