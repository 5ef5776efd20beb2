/*
 * Creates and reverts VM snapshots on a vCloud vCenter for the emulated plugin. Each public call
 * opens its own vSphere session from the host info in the request, looks up the VM by its managed
 * object id, starts a task and blocks until it ends, then logs out in a finally block. A task
 * result other than success becomes a GenericException. The catch turns it into a response with
 * success false and the exception, so callers never get an exception from these methods.
 */
package com.company.product.emulation.plugin.vcloud.management;

import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotResponse;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

/**
 * Snapshots of the VMs of a vCloud vCenter for the emulated vCloud plugin. Like the vCloud job
 * emulator, it works on the vCenter through vSphere. A failure is reported in the response, not
 * thrown.
 */
public class VcloudEsxManagementServiceEmulator implements EsxManagementService {

    @Override
    public CreateVmSnapshotResponse createVmSnapshot(CreateVmSnapshotRequest request) {
        // Declared outside the try so the finally block can log out only when a session was
        // actually opened.
        ServiceInstance si = null;
        try {
            si = createServiceInstance(request.getHost());
            VirtualMachine vm = VcloudUtils.createVm(request.getVmMorId(), si);
            // The two false flags ask vSphere for a snapshot without memory and without quiescing
            // the guest; waitFor blocks until the task ends.
            waitFor(vm.createSnapshot_Task(request.getSnapshotName(), request.getSnapshotDescription(), false, false), "create snapshot");
            return new CreateVmSnapshotResponse(true, null);
        } catch (Exception e) {
            return new CreateVmSnapshotResponse(false, e);
        } finally {
            // Runs after success and failure alike; if creating the session threw, si is still
            // null and there is nothing to log out.
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    @Override
    public RevertVmFromSnapshotResponse revertVmFromSnapshot(RevertVmFromSnapshotRequest request) {
        ServiceInstance si = null;
        try {
            si = createServiceInstance(request.getHost());
            VirtualMachine vm = VcloudUtils.createVm(request.getVmMorId(), si);
            // A VM with no snapshots has null snapshot info, so the check skips the search and
            // leads straight to the no-snapshot error below.
            VirtualMachineSnapshotTree snapshot = vm.getSnapshot() == null ? null
                    : findSnapshot(vm.getSnapshot().getRootSnapshotList(), request.getSnapshotName());
            if (snapshot == null) {
                throw new GenericException("VM " + request.getVmMorId() + " has no snapshot named " + request.getSnapshotName());
            }
            // Binds the snapshot reference from the tree to the VM's connection before reverting;
            // the null argument names no target host.
            waitFor(new VirtualMachineSnapshot(vm.getServerConnection(), snapshot.getSnapshot()).revertToSnapshot_Task(null),
                    "revert to snapshot");
            return new RevertVmFromSnapshotResponse(true, null);
        } catch (Exception e) {
            return new RevertVmFromSnapshotResponse(false, e);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    private ServiceInstance createServiceInstance(VcloudHypervisorHostInfo host) throws Exception {
        return VcloudUtils.createServiceInstance(host.getHost(), host.getPort(), host.getUsername(), host.getPassword());
    }

    private void waitFor(Task task, String action) throws Exception {
        String result = task.waitForTask();
        // Compares the text from waitForTask with success, ignoring case; any other result fails
        // the action.
        if (!"success".equalsIgnoreCase(result)) {
            // The message names the action, as in Cannot revert to snapshot: followed by the
            // localized error from the task info.
            throw new GenericException("Cannot " + action + ": " + task.getTaskInfo().getError().getLocalizedMessage());
        }
    }

    /**
     * Depth-first search: each node's name is checked, then its whole child subtree, before the
     * next sibling. When names repeat, the first match in that order wins. A null list, as under a
     * leaf, yields null.
     */
    private VirtualMachineSnapshotTree findSnapshot(VirtualMachineSnapshotTree[] trees, String snapshotName) {
        if (trees == null) {
            return null;
        }
        for (VirtualMachineSnapshotTree tree : trees) {
            // Exact, case-sensitive match; a snapshot whose name is null simply does not match.
            if (snapshotName.equals(tree.getName())) {
                return tree;
            }
            VirtualMachineSnapshotTree child = findSnapshot(tree.getChildSnapshotList(), snapshotName);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
