/*
 * Manages VMs on an ESXi host for the emulated VMware plugin: it probes the SSH port, creates,
 * removes and reverts snapshots, and powers VMs on and off or destroys them. Every vSphere call
 * goes through runOnVm, which opens a session from the host info of the request, resolves the VM
 * by managed object id, runs a lambda and always logs out. Inside the lambdas, waitFor blocks on
 * the task and turns a result other than success into a GenericException. Each public method
 * catches any exception and returns it in a response with success false.
 */
package com.company.product.emulation.plugin.vmware.management;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;

/**
 * VM management on ESXi hosts for the emulated VMware plugin. Like the VMware job emulator, it
 * works on the host through vSphere: snapshots are taken, reverted and removed, and VMs are
 * powered and destroyed there. A failure is reported in the response, not thrown.
 */
public class VmwareEsxManagementServiceEmulator implements EsxManagementService {

    /**
     * Upper bound for the TCP connect in checkSshSupport; a host that has not answered after 10
     * seconds counts as having no SSH.
     */
    private static final int SSH_CONNECT_TIMEOUT_MS = 10_000;

    private final Logger log;

    public VmwareEsxManagementServiceEmulator(LogService ls) {
        // The logger is fetched once here and is used only to report a failed SSH probe.
        this.log = ls.getDefaultLogger();
    }

    /**
     * SSH counts as supported when the host accepts a connection on its SSH port.
     */
    @Override
    public CheckSshResponse checkSshSupport(CheckSshRequest request) {
        // try-with-resources closes the socket after a successful connect and after a failed one
        // alike.
        try (Socket socket = new Socket()) {
            // A plain TCP connect to the SSH port with no SSH handshake, so any listener on that
            // port counts as SSH.
            socket.connect(new InetSocketAddress(request.getHost(), request.getSshPort()), SSH_CONNECT_TIMEOUT_MS);
            // The first argument is true in both branches; only the last argument carries the
            // probe result.
            return new CheckSshResponse(true, null, true);
        } catch (IOException e) {
            // An unknown host, a refused connection and a timeout all arrive here as IOException
            // and are logged at info level.
            log.info("Emulator: no SSH on " + request.getHost() + ":" + request.getSshPort() + ": " + e.getMessage());
            return new CheckSshResponse(true, null, false);
        }
    }

    @Override
    public CreateVmSnapshotResponse createVmSnapshot(CreateVmSnapshotRequest request) {
        try {
            // No memory and no guest quiescing are requested; runOnVm logs out only after waitFor
            // has returned or thrown.
            runOnVm(request.getHost(), request.getVmMorId(), vm -> waitFor(
                    vm.createSnapshot_Task(request.getSnapshotName(), request.getSnapshotDescription(), false, false), "create snapshot"));
            return new CreateVmSnapshotResponse(true, null);
        } catch (Exception e) {
            return new CreateVmSnapshotResponse(false, e);
        }
    }

    @Override
    public DestroySnapshotResponse destroySnapshot(DestroySnapshotRequest request) {
        try {
            runOnVm(request.getHost(), request.getVmMorId(), vm -> waitFor(
                    findSnapshot(vm, request.getSnapshotName()).removeSnapshot_Task(false), "remove snapshot"));
            return new DestroySnapshotResponse(true, null);
        } catch (Exception e) {
            return new DestroySnapshotResponse(false, e);
        }
    }

    @Override
    public RevertVmFromSnapshotResponse revertVmFromSnapshot(RevertVmFromSnapshotRequest request) {
        try {
            // Same lookup as destroySnapshot; the null argument names no target host for the
            // revert.
            runOnVm(request.getHost(), request.getVmMorId(), vm -> waitFor(
                    findSnapshot(vm, request.getSnapshotName()).revertToSnapshot_Task(null), "revert to snapshot"));
            return new RevertVmFromSnapshotResponse(true, null);
        } catch (Exception e) {
            return new RevertVmFromSnapshotResponse(false, e);
        }
    }

    /**
     * A VM that is already on is left as it is.
     */
    @Override
    public PowerOnVmResponse powerOnVm(PowerOnVmRequest request) {
        try {
            runOnVm(request.getHost(), request.getMorId(), vm -> {
                // Reads the runtime power state first, so a repeated power-on starts no task; a
                // suspended VM is not poweredOn and does get a power-on task.
                if (vm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOn) {
                    waitFor(vm.powerOnVM_Task(null), "power on");
                }
            });
            return new PowerOnVmResponse(true, null);
        } catch (Exception e) {
            return new PowerOnVmResponse(false, e);
        }
    }

    /**
     * A VM that is already off is left as it is.
     */
    @Override
    public PowerOffVmResponse powerOffVm(PowerOffVmRequest request) {
        try {
            runOnVm(request.getHost(), request.getMorId(), vm -> {
                // Any state other than poweredOff, including suspended, starts a power-off task.
                if (vm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff) {
                    waitFor(vm.powerOffVM_Task(), "power off");
                }
            });
            return new PowerOffVmResponse(true, null);
        } catch (Exception e) {
            return new PowerOffVmResponse(false, e);
        }
    }

    /**
     * A VM that is already gone counts as destroyed.
     */
    @Override
    public DestroyVmResponse destroyVm(DestroyVmRequest request) {
        try {
            runOnVm(request.getHost(), request.getMorId(), vm -> {
                // Only a ManagedObjectNotFound thrown while starting or waiting for the task is
                // absorbed; a task that ends without success still raises a GenericException and
                // gives a failed response.
                try {
                    waitFor(vm.destroy_Task(), "destroy");
                } catch (ManagedObjectNotFound ignored) {
                    // the VM is already gone
                }
            });
            return new DestroyVmResponse(true, null);
        } catch (Exception e) {
            return new DestroyVmResponse(false, e);
        }
    }

    /**
     * Lets the lambdas call vSphere methods that throw checked exceptions, which
     * java.util.function interfaces do not allow.
     */
    private interface VmAction {
        void run(VirtualMachine vm) throws Exception;
    }

    /**
     * Runs the action on the VM through a vSphere session that is closed afterwards.
     */
    private void runOnVm(VmwareHypervisorHostInfo hostInfo, String vmMorId, VmAction action) throws Exception {
        // Kept outside the try so the finally can tell whether a session was opened.
        ServiceInstance si = null;
        try {
            // The free-ESX flag is taken from the request and the last VmwareHostInfo argument is
            // left null.
            si = VmwareUtils.createServiceInstance(new VmwareHostInfo(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(),
                    hostInfo.getPassword(), hostInfo.isFreeEsx(), null));
            // The VM is resolved inside the try, so a lookup failure still logs the session out.
            action.run(VmwareUtils.createVm(vmMorId, si));
        } finally {
            // Logging out after every action gives each request its own session and leaves none
            // open, even when the action throws.
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    private void waitFor(Task task, String action) throws Exception {
        // waitForTask blocks until the task ends; any text other than success, in any letter case,
        // counts as failure.
        String result = task.waitForTask();
        if (!"success".equalsIgnoreCase(result)) {
            // The reason comes from VmwareUtils, so the message reads, for example, Cannot power
            // on: followed by that reason.
            throw new GenericException("Cannot " + action + ": " + VmwareUtils.getTaskFailureReason(task));
        }
    }

    private VirtualMachineSnapshot findSnapshot(VirtualMachine vm, String snapshotName) throws GenericException {
        // A VM with no snapshot info is treated like one whose tree has no match, and both raise
        // the same error naming the VM's managed object id.
        VirtualMachineSnapshotTree found = vm.getSnapshot() == null ? null
                : findSnapshot(vm.getSnapshot().getRootSnapshotList(), snapshotName);
        if (found == null) {
            throw new GenericException("VM " + vm.getMOR().getVal() + " has no snapshot named " + snapshotName);
        }
        // Binds the snapshot reference from the tree to the VM's connection, so the returned
        // object can be used only while the session opened by runOnVm lasts.
        return new VirtualMachineSnapshot(vm.getServerConnection(), found.getSnapshot());
    }

    /**
     * Depth-first and pre-order: a node is checked before its children, and its whole subtree
     * before the next sibling. With two snapshots named a, the one met first in that order is
     * returned. A null child list ends the recursion.
     */
    private VirtualMachineSnapshotTree findSnapshot(VirtualMachineSnapshotTree[] trees, String snapshotName) {
        if (trees == null) {
            return null;
        }
        for (VirtualMachineSnapshotTree tree : trees) {
            // Exact, case-sensitive match; a node with a null name is passed over instead of
            // failing.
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
