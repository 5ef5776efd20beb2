/*
 * Manages VM snapshots on a VMware vCenter for the savepoints stored against a VirtualMachine
 * entity. Create and revert go through the vcloud plugin's ESX management service, removal runs
 * vSphere snapshot tasks directly, and update reconciles each stored savepoint's check state with
 * the snapshots that actually exist. Every public method except update opens its own
 * CloseableServiceInstance and closes it before returning. Persisted savepoints are read and
 * changed inside read and write callbacks that first reattach the VirtualMachine. Hypervisor
 * snapshot names are unescaped before being compared with savepoint UUIDs, and failures leave as
 * SnapshotServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.RevertFromSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.SnapshotServiceException;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless between calls: the only fields are injected collaborators.
 */
@Service("VcloudSnapshotService")
public class SnapshotService {
    /**
     * Receives the localized progress, warning and error messages written by every operation here.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Used only when building the plugin log service, alongside the main alerter.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private GenericResolver gr;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private VcloudPluginDtoHelperService vcloudPluginDtoHelperService;

    /**
     * Removes the hypervisor snapshots of the given savepoints that are still attached to the VM
     * in the database, stopping at the first failed removal task. Returns the UUIDs it counted as
     * removed and drops those savepoints from the VM. Errors while talking to the hypervisor are
     * only logged, so partial progress is still persisted; errors in the database write are
     * wrapped and thrown.
     */
    public List<String> remove(VirtualMachine vm, List<Savepoint> savepoints) throws SnapshotServiceException {
        try {
            List<String> removedUuids = new ArrayList<>(savepoints.size());
            try {
                // Set of requested UUIDs, so duplicates collapse; the read callback below narrows
                // it in place.
                final Set<String> stringStream = savepoints.stream().map(Savepoint::getUuid).collect(Collectors.toSet());
                final CloseableServiceInstance serviceInstance;
                {
                    // One-element array so the lambda can hand the host info back, since captured
                    // locals must be effectively final.
                    final VirtualCenterHostInfo[] vcHostInfo = {null};
                    gr.read(() -> {
                        final VirtualMachine freshVM = gr.reattach(vm);
                        // A null savepoint collection counts as empty, which empties the request
                        // set and removes nothing. Example: requested {a, b, c}, VM holds {b, c,
                        // d}, so only b and c are attempted.
                        final Set<String> checkedUuids = freshVM.getSavepoints() == null ? Collections.emptySet() : freshVM.getSavepoints().stream()
                                .map(Savepoint::getUuid)
                                .collect(Collectors.toSet());
                        stringStream.retainAll(checkedUuids);
                        vcHostInfo[0] = VcloudUtils.toHostInfo(freshVM.getVirtualCenter());
                    });
                    // The connection is opened only after the read callback has finished.
                    serviceInstance = VcloudUtils.createServiceInstance(vcHostInfo[0]);
                }

                // try-with-resources closes the connection even when a removal throws.
                try (final CloseableServiceInstance si = serviceInstance) {
                    final com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(vm.getMorId(), serviceInstance);

                    // The set's iteration order is unspecified, so which UUIDs get removed before
                    // a failure is not predictable.
                    for (String uuid : stringStream) {
                        // removeSnapshot also returns true when no snapshot has that name, so a
                        // missing snapshot still counts as removed; only a failed vSphere task
                        // stops the loop and leaves the remaining UUIDs untouched.
                        if (!removeSnapshot(vmwareVm, uuid)) {
                            break;
                        }
                        removedUuids.add(uuid);
                    }
                }
            } catch (Throwable t) {
                // Swallowed so the UUIDs removed so far are still dropped from the database below.
                alerter.error(t);
            }
            // Skips the write callback when nothing was removed.
            if (!removedUuids.isEmpty()) {
                gr.write(() -> {
                    final VirtualMachine virtualMachine = gr.reattach(vm);
                    if (virtualMachine.getSavepoints() != null) {
                        virtualMachine.getSavepoints().removeIf((savepoint) -> {
                            return removedUuids.contains(savepoint.getUuid());
                        });
                        gr.save(virtualMachine);
                    }
                });
            }
            return removedUuids;
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * @return true if operation was successful
     */
    public boolean create(CreateSnapshotRequest request) throws SnapshotServiceException {
        // A false result means the plugin reported failure, which createSnapshot has already
        // logged; exceptions, including a failure to create the plugin, are wrapped instead.
        try {
            try (CloseableServiceInstance si = VcloudUtils.createServiceInstance(request.getHostInfo())) {
                final com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(request.getVmMorId(), si);
                return createSnapshot(request.getHostInfo(), vmwareVm, request.getSnapshotName(), request.getSnapshotDescription());
            }
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Method to get actually existing snapshots. Check among provided uuids which one exist on hypervisor.
     */
    public List<String> getPhysicalExistenceSnapshots(final String vmMor,
                                                      final VirtualCenter vc,
                                                      final List<String> snapshotNames) throws SnapshotServiceException {
        // Returns the given names that match a snapshot anywhere in the VM's tree, in map
        // iteration order rather than input order. If two kept snapshots share a matching name, it
        // is added twice. The result is empty when the VM has no snapshots.
        try {
            try (CloseableServiceInstance si = VcloudUtils.createServiceInstance(vc)) {
                final com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(vmMor, si);
                // A VM without snapshots has no snapshot info, which yields null here.
                final VirtualMachineSnapshotTree[] snapTree = vmwareVm.getSnapshot() != null ? vmwareVm.getSnapshot().getRootSnapshotList() : null;
                final List<String> existingUuids = new ArrayList<>();
                if (snapTree != null && snapTree.length > 0) {
                    // Keyed by creation time in milliseconds; see getAllSnapshots for the effect
                    // on snapshots with equal times.
                    final Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(20);
                    getAllSnapshots(snapTree, snapshots);
                    for (VirtualMachineSnapshotTree snapshot : snapshots.values()) {
                        final String name = getName(snapshot);
                        if (snapshotNames.contains(name)) {
                            existingUuids.add(name);
                        }
                    }
                }
                return existingUuids;
            }
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * noRollbackFor Throwable makes the transaction commit even when the wrapped exception is
     * thrown.
     */
    @Transactional(readOnly = false, noRollbackFor = Throwable.class)
    public void remove(VirtualMachine vm, String snapshotName) throws SnapshotServiceException {
        // Declared outside the try so the finally block can close it.
        CloseableServiceInstance si = null;
        try {
            // The vCenter comes from the reattached entity and is connected with its own stored
            // credentials.
            final VirtualCenter vc = gr.reattach(vm).getVirtualCenter();
            si = VcloudUtils.createServiceInstance(vc.getShortHostName(), vc.getPort(), vc.getUsername(), vc.getPassword());
            final com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(vm.getMorId(), si);

            // A failed removal task returns with the database unchanged; a snapshot that is
            // already absent still lets the savepoint be removed below.
            if (!removeSnapshot(vmwareVm, snapshotName)) {
                return;
            }
            gr.write(() -> {
                final VirtualMachine virtualMachine = gr.reattach(vm);
                // Removes only the first savepoint whose UUID matches; the VM is saved even when
                // none matched.
                for (Iterator<Savepoint> iterator = virtualMachine.getSavepoints().iterator(); iterator.hasNext(); ) {
                    Savepoint sp = iterator.next();
                    if (sp.getUuid().equals(snapshotName)) {
                        iterator.remove();
                        break;
                    }
                }
                gr.save(virtualMachine);
            });
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Reverts the VM to the named snapshot through the plugin. An unsuccessful response is logged
     * as an error but not thrown, so the method returns normally either way.
     */
    public void revert(RevertFromSnapshotRequest request) throws SnapshotServiceException {
        CloseableServiceInstance si = null;
        try {
            // The plugin is created first, so if that fails no connection is opened.
            final EsxManagementService esxMgmtService = getEsxManagementService();

            si = VcloudUtils.createServiceInstance(request.getHostInfo());
            // Resolved only to supply the managed object id and VM name for the plugin request and
            // the messages.
            final com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(request.getVmMorId(), si);

            final RevertVmFromSnapshotRequest requestRevert = new RevertVmFromSnapshotRequest(
                    vcloudPluginDtoHelperService.toPluginType(request.getHostInfo()),
                    vmwareVm.getMOR().getVal(), request.getSnapshotName());
            alerter.l7info("vcloud.services.job.execution.snapshot.revert", new Object[]{
                    request.getSnapshotName(), vmwareVm.getName()
            });
            final RevertVmFromSnapshotResponse response = esxMgmtService.revertVmFromSnapshot(requestRevert);
            if (response.isSuccess()) {
                alerter.l7info("vcloud.services.job.execution.snapshot.revert.success",
                        new Object[]{request.getSnapshotName(), vmwareVm.getName()});
            } else {
                alerter.l7info("vcloud.services.job.execution.snapshot.revert.failed",
                        new Object[]{request.getSnapshotName(), vmwareVm.getName()});
                alerter.error(response.getException());
            }
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Reconciles each stored savepoint with the snapshots present on the given vSphere VM: a
     * missing savepoint is marked CORRUPTED, and a CORRUPTED one that reappears goes back to
     * NEUTRAL. Only these transitions are saved and reported.
     */
    public void update(final VirtualMachine vm, final com.vmware.vim25.mo.VirtualMachine vmwareVm) throws SnapshotServiceException {
        try {
            final List<Savepoint> accountedSavepoints = new ArrayList<>();

            gr.read(() -> {
                VirtualMachine freshVM = gr.reattach(vm);
                if (freshVM.getSavepoints() != null) {
                    // Savepoints are collected inside the read callback so that the hypervisor
                    // query below runs outside it.
                    accountedSavepoints.addAll(freshVM.getSavepoints());
                }
            });
            // With no savepoints the hypervisor is not queried at all.
            if (accountedSavepoints.isEmpty()) {
                return;
            }
            // One timestamp shared by every savepoint changed in this pass.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            final Set<String> existingUuids = new HashSet<>(10);
            VirtualMachineSnapshotTree[] snapTree = vmwareVm.getSnapshot() != null ? vmwareVm.getSnapshot().getRootSnapshotList() : null;
            if (snapTree != null && snapTree.length > 0) {
                Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(20);
                getAllSnapshots(snapTree, snapshots);
                for (VirtualMachineSnapshotTree snapshot : snapshots.values()) {
                    final String name = getName(snapshot);
                    existingUuids.add(name);
                }
            }
            gr.write(() -> {
                for (Savepoint sp : accountedSavepoints) {
                    // Example: stored a (CORRUPTED) and b (NEUTRAL), hypervisor has only a, so a
                    // becomes NEUTRAL with a found-back message and b becomes CORRUPTED with a
                    // not-found message. A present savepoint that is not CORRUPTED, or a missing
                    // one already CORRUPTED, is left alone.
                    if (existingUuids.contains(sp.getUuid())) {
                        if (Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState())) {
                            sp.setChecked(now).setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
                            gr.save(sp);
                            alerter.l7info(Options.prefixedBy(vm), "vcloud.services.discovery.snapshot.found.back", new Object[]{
                                    sp.getUuid()
                            });
                        }
                    } else if (!Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState())) {
                        sp.setChecked(now).setCheckState(Savepoint.CHECK_STATE.CORRUPTED);
                        gr.save(sp);
                        alerter.l7info(Options.prefixedBy(vm), "vcloud.services.discovery.snapshot.not.found", new Object[]{
                                sp.getUuid()
                        });
                    }
                }
            });

        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Builds the plugin request from the host info and the VM's managed object id and returns the
     * response's success flag. On failure, the response's exception is logged rather than thrown;
     * a PluginServiceException from creating the plugin does propagate.
     */
    private boolean createSnapshot(VirtualCenterHostInfo hostInfo, com.vmware.vim25.mo.VirtualMachine vmwareVm, String snapshotName, String snapshotDescription) throws PluginServiceException {
        alerter.l7info("vcloud.services.job.execution.snapshot.create", new Object[]{snapshotName, vmwareVm.getName()});
        final EsxManagementService esxMgmtService = getEsxManagementService();
        CreateVmSnapshotRequest request = new CreateVmSnapshotRequest(vcloudPluginDtoHelperService.toPluginType(hostInfo), vmwareVm.getMOR().getVal(), snapshotName, snapshotDescription);
        CreateVmSnapshotResponse response = esxMgmtService.createVmSnapshot(request);
        if (response.isSuccess()) {
            alerter.l7info("vcloud.services.job.execution.snapshot.create.success", new Object[]{snapshotName, vmwareVm.getName()});
        } else {
            alerter.l7info("vcloud.services.job.execution.snapshot.create.failed", new Object[]{snapshotName, vmwareVm.getName()});
            alerter.error(response.getException());
        }
        return response.isSuccess();
    }

    /**
     * Collect all snapshots as one-level map
     * @param snapTree  tree
     * @param snapshots map
     */
    private void getAllSnapshots(final VirtualMachineSnapshotTree[] snapTree, final Map<Long, VirtualMachineSnapshotTree> snapshots) {
        // Depth-first walk that flattens the tree into the map by creation time. A node whose time
        // is already in the map is skipped together with its whole subtree, so of two snapshots
        // created in the same millisecond only the first visited is kept.
        for (final VirtualMachineSnapshotTree node : snapTree) {
            final long timeInMillis = node.getCreateTime().getTimeInMillis();
            if (!snapshots.containsKey(timeInMillis)) {
                snapshots.put(timeInMillis, node);
                final VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
                if (childTree != null) {
                    getAllSnapshots(childTree, snapshots);
                }
            }
        }
    }

    /**
     * Returns false only when the vSphere removal task fails. A snapshot name not found in the
     * tree is warned about and still returns true, so callers treat it as removed.
     */
    private boolean removeSnapshot(com.vmware.vim25.mo.VirtualMachine vmwareVm, String snapshotName) throws RemoteException, InterruptedException, PluginServiceException {
        alerter.l7info("vcloud.services.job.execution.savepoint.remove", new Object[]{snapshotName, vmwareVm.getName()});
        final VirtualMachineSnapshot vmsnap = getSnapshotInTree(vmwareVm, snapshotName);
        if (vmsnap != null) {
            final String error = removeFromEsx(vmsnap);
            if (error == null) {
                alerter.l7info("vcloud.services.job.execution.savepoint.task.success", new Object[]{
                        snapshotName, vmwareVm.getName()
                });
            } else {
                alerter.l7warn("vcloud.services.job.execution.savepoint.task.failed", new Object[]{
                        snapshotName, vmwareVm.getName(),
                        error
                });
                return false;
            }
        } else {
            alerter.l7warn("vcloud.services.job.execution.savepoint.no.snapshot", new Object[]{
                    snapshotName, vmwareVm.getName()
            });
        }
        return true;
    }

    private String removeFromEsx(VirtualMachineSnapshot vmsnap) throws RemoteException, InterruptedException {
        // removeChildren is false, so only this snapshot is deleted and its child snapshots are
        // kept.
        final Task task = vmsnap.removeSnapshot_Task(false);
        // Blocks until the task finishes and returns its final state.
        final String result = task.waitForTask();
        // null signals success; otherwise the task's failure reason is returned for the warning
        // message.
        return "success".equalsIgnoreCase(result) ? null : VcloudUtils.getTaskFailureReason(task);
    }

    private VirtualMachineSnapshot getSnapshotInTree(com.vmware.vim25.mo.VirtualMachine vm, String snapshotName) {
        // A null VM or name is treated as no snapshot found, which removeSnapshot reports as a
        // warning and not as a failure.
        if (vm == null || snapshotName == null) {
            return null;
        }
        final VirtualMachineSnapshotTree[] snapshotTrees = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
        if (snapshotTrees != null) {
            ManagedObjectReference mor = findSnapshotInTree(snapshotTrees, snapshotName);
            if (mor != null) {
                // Binds the found reference to the VM's own server connection so the removal task
                // runs on it.
                return new VirtualMachineSnapshot(vm.getServerConnection(), mor);
            }
        }
        return null;
    }

    private ManagedObjectReference findSnapshotInTree(VirtualMachineSnapshotTree[] snapshotTrees, String snapshotName) {
        // Pre-order search where the first match wins: a parent is checked before its children,
        // and an earlier sibling's subtree before later siblings.
        for (VirtualMachineSnapshotTree node : snapshotTrees) {
            String name = getName(node);
            if (snapshotName.equals(name)) {
                return node.getSnapshot();
            }
            VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
            if (childTree != null) {
                ManagedObjectReference mor = findSnapshotInTree(childTree, snapshotName);
                if (mor != null) {
                    return mor;
                }
            }
        }
        return null;
    }

    private String getName(VirtualMachineSnapshotTree node) {
        // Unescaped so names can be compared directly with savepoint UUIDs.
        return StringUtils.unescapeVmwareUrlChars(node.getName());
    }

    private EsxManagementService getEsxManagementService() throws PluginServiceException {
        // A new plugin instance is created on every call, logging through both alerters.
        final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);

        // The cast relies on the VCLOUD plugin type producing a VcloudPlugin.
        VcloudPlugin plugin = (VcloudPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VCLOUD, pluginLogService);
        return plugin.getEsxManagementService();

    }
}
