/*
 * Manages snapshots of virtual machines on VMware hosts and keeps each VM's stored savepoint
 * records in step with them. A snapshot's name, after URL characters are unescaped, is compared
 * with the savepoint uuid. Most public methods open a host connection from host info, look up the
 * VM by its managed object id and search its snapshot tree. Creating, reverting and removing on
 * free ESX hosts go through the VMware plugin's ESX management service; removal on other hosts
 * runs a remove task on the snapshot object directly. Stored data is read and written through the
 * resolver's read and write callbacks on a reattached VM, and most failures are rethrown wrapped
 * in SnapshotServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.snapshot;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.call.RemoveDetachedSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.call.RevertFromSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.call.DiscoverSnapshotRequest;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExSnapshotLayout;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service bean registered under its own name; besides the injected collaborators it keeps
 * no state, so concurrent callers share nothing through fields.
 */
@Service("VmwareSnapshotService")
public class SnapshotService {
    /**
     * Receives progress messages, warnings and errors for snapshot work; it is also one of the two
     * alerters handed to the plugin log service.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Used only when building the plugin log service in getEsxManagementService.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private DatastoreService datastoreService;
    @Autowired
    private VirtualDiskService virtualDiskService;
    @Autowired
    private VirtualNicService virtualNicService;

    /**
     * Resolver that supplies the read and write callbacks, reattach and save calls used for every
     * access to stored VMs and savepoints.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private PluginService pluginService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    /**
     * Used only by discoverSnapshots, to account newly found recovery point snapshots as
     * savepoints.
     */
    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;

    /**
     * Removes the snapshots of the given savepoints and returns the uuids that were removed, which
     * are also unlinked from the VM's stored savepoint list. Removal stops at the first failure,
     * so later candidates are not tried. Example: savepoints A, B and C where C is no longer
     * linked to the VM; A is removed and B fails, so the result is [A], A is unlinked and C is
     * never tried.
     */
    public List<String> remove(VirtualMachine vm, List<Savepoint> savepoints, TransporterHost proxyTransporter) throws SnapshotServiceException
    {
        try
        {
            List<String> removedUuids = new ArrayList<>(savepoints.size());
            try
            {
                // uuids of candidates for removal
                Set<String> candidateUuids = savepoints.stream().map(Savepoint::getUuid).collect(Collectors.toSet());
                // Host info is resolved from the passed VM before the read callback and reused for
                // the connection and for each removal.
                VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, vm);
                // throw away candidates that are no longer linked to vm
                gr.read(()->{

                    // Reattaching gives the stored savepoint list as it is now, not the list on
                    // the possibly stale VM the caller holds.
                    VirtualMachine localVm = gr.reattach(vm);
                    Set<String> actualUuids = localVm.getSavepoints() == null ? Collections.emptySet() : localVm.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toSet());
                    // Narrows the set captured by the lambda; a VM with no savepoint list empties
                    // it, and nothing is removed.
                    candidateUuids.retainAll(actualUuids);
                });

                // The connection is closed when this block ends, before the stored list is
                // written.
                try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(hostInfo))
                {
                    com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
                    // Candidates are visited in hash set order, not in the order of the savepoints
                    // argument, so which ones are left after a failure depends on that order.
                    for (String uuid : candidateUuids)
                    {
                        // removeSnapshot also returns true when no snapshot has that name, so such
                        // savepoints count as removed and are unlinked.
                        if (!removeSnapshot(hostInfo, vmwareVm, uuid))
                            break;
                        removedUuids.add(uuid);
                    }
                }
            }
            catch (Throwable t)
            {
                // The error is logged, not rethrown, so the uuids removed before it are still
                // unlinked below.
                alerter.error(t);
            }
            if (!removedUuids.isEmpty())
            {
                // Storage is only written when at least one snapshot was removed.
                gr.write(()->{

                    VirtualMachine localVm = gr.reattach(vm);
                    if (localVm.getSavepoints() != null)
                    {
                        localVm.getSavepoints().removeIf(savepoint -> removedUuids.contains(savepoint.getUuid()));
                        gr.save(localVm);
                    }
                });
            }
            return removedUuids;
        }
        catch (Throwable t)
        {
            // Wraps failures that occur outside the remote phase, such as in the write callback.
            throw new SnapshotServiceException(t);
        }
    }
    /**
     * Removes a snapshot by name for a VM given only by host info and object id; no stored
     * savepoint is touched. The result of removeSnapshot is ignored, so a failed removal task does
     * not throw here.
     */
    public void remove(RemoveDetachedSnapshotRequest request) throws SnapshotServiceException
    {
        try
        {
            try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(request.getHostInfo()))
            {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(request.getVmMorId(), si);
                removeSnapshot(request.getHostInfo(), vmwareVm, request.getSnapshotName());
            }
        }
        catch (Throwable t)
        {
            throw new SnapshotServiceException(t);
        }
    }
    /**
     * Removes one snapshot by name and then deletes the savepoint whose uuid equals that name from
     * the VM's stored list. If the removal reports an error the method returns without changing
     * storage; a missing snapshot counts as removed.
     */
    public void remove(VirtualMachine vm, String snapshotName, TransporterHost proxyTransporter) throws SnapshotServiceException
    {
        ServiceInstance si = null;
        try
        {
            VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, vm);
            // This connection is opened by hand instead of with try-with-resources, so the finally
            // block below must log it out.
            si = VmwareUtils.createServiceInstance(hostInfo);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            if (!removeSnapshot(hostInfo, vmwareVm, snapshotName))
                return;
            gr.write(() -> {

                VirtualMachine localVm = gr.reattach(vm);
                // Only the first savepoint with a matching uuid is removed; the VM is saved even
                // when none matched.
                for (Iterator<Savepoint> iterator = localVm.getSavepoints().iterator(); iterator.hasNext(); )
                {
                    Savepoint sp = iterator.next();
                    if (sp.getUuid().equals(snapshotName))
                    {
                        iterator.remove();
                        break;
                    }
                }
                gr.save(localVm);
            });
        }
        catch (Throwable t)
        {
            throw new SnapshotServiceException(t);
        }
        finally
        {
            // Runs after success, the early return and any failure, and only when the connection
            // was actually made.
            if (si != null)
                si.getServerConnection().logout();
        }
    }
    /**
     * Compares stored savepoints with the VM's current snapshots: a savepoint whose snapshot is
     * missing becomes CORRUPTED, and a CORRUPTED one whose snapshot is back becomes NEUTRAL. Only
     * these changes are saved and alerted. Example: stored A (NEUTRAL) and B (CORRUPTED),
     * snapshots named B and C; A becomes CORRUPTED, B becomes NEUTRAL, and C is ignored.
     */
    public void update(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine vmwareVm) throws SnapshotServiceException
    {
        try
        {
            List<Savepoint> accountedSavepoints = new ArrayList<>();
            gr.read(()->{

                VirtualMachine localVm = gr.reattach(vm);
                if (localVm.getSavepoints() != null)
                    accountedSavepoints.addAll(localVm.getSavepoints());
            });
            // With no stored savepoints there is nothing to compare, so the host's snapshot tree
            // is not read.
            if (accountedSavepoints.isEmpty())
                return;

            // One timestamp is used as the check time for every savepoint changed in this run.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            Set<String> existingUuids = new HashSet<>(10);

            // A VM with no snapshot info or an empty root list leaves existingUuids empty, so
            // every stored savepoint not yet CORRUPTED will be marked so.
            VirtualMachineSnapshotTree[] snapTree = vmwareVm.getSnapshot() != null ? vmwareVm.getSnapshot().getRootSnapshotList() : null;
            if (snapTree != null && snapTree.length > 0)
            {
                Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(20);
                // Flattens the whole tree so snapshots at any depth count, not only the roots.
                getAllSnapshots(snapTree, snapshots);
                for (VirtualMachineSnapshotTree snapshot : snapshots.values())
                {
                    String name = getName(snapshot);
                    existingUuids.add(name);
                }
            }
            gr.write(()->{

                // The savepoint objects loaded in the read callback are updated and saved here in
                // the write callback.
                for (Savepoint sp : accountedSavepoints)
                {
                    if (existingUuids.contains(sp.getUuid()))
                    {
                        // Savepoints that are found and already NEUTRAL or in any other state are
                        // left unchanged and not saved.
                        if (Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState()))
                        {
                            // snapshot has been found back
                            sp.setChecked(now)
                                    .setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
                            gr.save(sp);
                            alerter.l7info(Options.prefixedBy(vm), "vmware.services.discovery.snapshot.found.back", sp.getUuid());
                        }
                    }
                    else
                    {
                        // Savepoints already CORRUPTED are skipped, so the not-found alert is
                        // raised once when the snapshot goes missing, not on every run.
                        if (!Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState()))
                        {
                            // snapshot has not been found
                            sp.setChecked(now)
                                    .setCheckState(Savepoint.CHECK_STATE.CORRUPTED);
                            gr.save(sp);
                            alerter.l7info(Options.prefixedBy(vm), "vmware.services.discovery.snapshot.not.found", sp.getUuid());
                        }
                    }
                }
            });
        }
        catch (Throwable t)
        {
            throw new SnapshotServiceException(t);
        }
    }
    /**
     * Finds snapshots whose name starts with "Recovery point" in any letter case and which have no
     * stored savepoint yet, and passes their names to the discovery service to be accounted.
     * Example: snapshots "recovery POINT 7" and "Manual", with no stored savepoints; only
     * "recovery POINT 7" is accounted.
     */
    public void discoverSnapshots(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine vmwareVm) throws SnapshotServiceException
    {
        try
        {
            Set<String> existingSavepointUuids = new HashSet<>(10);
            Set<String> foundUuids = new HashSet<>();

            gr.read(()->{

                VirtualMachine localVm = gr.reattach(vm);
                // Names of already stored savepoints; snapshots with these names are not accounted
                // again.
                existingSavepointUuids.addAll(localVm.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toList()));
            });

            VirtualMachineSnapshotTree[] snapTree = vmwareVm.getSnapshot() != null ? vmwareVm.getSnapshot().getRootSnapshotList() : null;
            if (snapTree != null && snapTree.length > 0)
            {
                Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(20);
                getAllSnapshots(snapTree, snapshots);
                for (VirtualMachineSnapshotTree snapshotTree : snapshots.values())
                {
                    String name = getName(snapshotTree);
                    // Both sides are lowercased so the prefix test ignores case, while the
                    // comparison with stored uuids stays exact.
                    if (name.toLowerCase().startsWith("Recovery point".toLowerCase()) && !existingSavepointUuids.contains(name))
                    {
                        foundUuids.add(name);
                    }
                }
            }
            // The discovery service is called only when at least one new snapshot was found.
            if (!foundUuids.isEmpty())
            {
                AccountSavepointsRequest request = new AccountSavepointsRequest(vm, foundUuids.toArray(new String[foundUuids.size()]));
                vmwareDiscoveryService.accountSavepoints(request);
            }
        }
        catch (Throwable t)
        {
            throw new SnapshotServiceException(t);
        }
    }
    /**
     * Builds an unsaved FULL savepoint from a snapshot's configuration, or returns null after
     * logging why: no config, no file info, no datastore name in the config path, no datastore of
     * that name in the datacenter, or no hardware version. Any exception is also logged and gives
     * null. The creation date is savepointAddDate when given, otherwise the snapshot's create
     * time.
     */
    private Savepoint createSavepoint(Datacenter dc, VirtualMachineSnapshotTree node, VirtualMachineSnapshot snapshot, @N DateTime savepointAddDate)
    {
        try
        {
            VirtualMachineConfigInfo config = snapshot.getConfig();
            if (config == null)
            {
                alerter.l7info("vmware.services.discovery.snapshot.no.meta", getName(node));
                return null;
            }
            VirtualMachineFileInfo files = config.getFiles();
            if (files == null)
            {
                alerter.l7info("vmware.services.discovery.snapshot.no.files", getName(node));
                return null;
            }
            String vmPathName = config.getFiles().getVmPathName();
            // The datastore name is parsed from the config file path; null means the path does not
            // name one.
            String datastoreName = Datastore.extractName(vmPathName);
            if (datastoreName == null)
            {
                alerter.l7info("vmware.services.discovery.snapshot.no.config", getName(node), vmPathName);
                return null;
            }
            // The datastore must already be known in the given datacenter.
            Datastore ds = datastoreService.getByNameAndDatacenter(datastoreName, dc);
            if (ds == null)
            {
                alerter.l7info("vmware.services.discovery.snapshot.no.datastore", getName(node), vmPathName);
                return null;
            }
            // Parses the hardware version from the config's version string; null means it could
            // not be parsed.
            Long version = VmwareUtils.extractHwVersion(config.getVersion());
            if (version == null)
            {
                alerter.l7info("vmware.services.discovery.snapshot.no.hwversion", getName(node));
                return null;
            }
            VirtualHardware hardware = config.getHardware();
            List<Disk> disks = new ArrayList<>(5);
            List<Nic> nics = new ArrayList<>(5);
            // The snapshot name becomes the uuid, the check time and metadata are left empty, and
            // the disk and nic lists passed here are the same lists filled in the loop below.
            Savepoint sp = new Savepoint()
                    .setUuid(getName(node))
                    .setType(Savepoint.TYPE.FULL)
                    .setName(StringUtils.unescapeVmwareUrlChars(config.getName()))
                    .setHwVersion(version)
                    .setCoreCount(hardware.getNumCPU())
                    .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                    .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                    .setChecked(null)
                    .setMemorySize((long) hardware.getMemoryMB())
                    .setCreated(savepointAddDate == null ? new DateTime(node.getCreateTime().getTime()) : savepointAddDate)
                    .setVirtualDisks(disks)
                    .setVirtualNics(nics)
                    .setMetadata(null)
                    ;
            // Only virtual disks and ethernet cards are kept; a device the disk or nic service
            // returns null for is skipped, and each kept entry points back to this savepoint.
            for (VirtualDevice device : hardware.getDevice())
            {
                if (device instanceof VirtualDisk)
                {
                    Disk disk = virtualDiskService.getDiskInfo(dc, (VirtualDisk) device);
                    if (disk == null)
                        continue;
                    disk.setSavepoint(sp);
                    disks.add(disk);
                }
                else if (device instanceof VirtualEthernetCard)
                {
                    Nic nic = virtualNicService.getNicInfo(dc, (VirtualEthernetCard) device);
                    if (nic == null)
                        continue;
                    nic.setSavepoint(sp);
                    nics.add(nic);
                }
            }
            return sp;
        }
        catch (Throwable t)
        {
            // For discover, a null here means the requested uuid maps to null, the same as a
            // snapshot that was not found.
            alerter.error(t); // do not throw
            return null;

        }
    }
    /**
     * Flattens the snapshot tree depth first into the given map, keyed by creation time in
     * milliseconds. A node whose creation time is already a key is skipped together with its
     * children, so two snapshots created in the same millisecond give one entry.
     */
    private void getAllSnapshots(VirtualMachineSnapshotTree[] snapTree, Map<Long, VirtualMachineSnapshotTree> snapshots)
    {
        for (VirtualMachineSnapshotTree node : snapTree)
        {
            long timeInMillis = node.getCreateTime().getTimeInMillis();
            if (!snapshots.containsKey(timeInMillis))
            {
                snapshots.put(timeInMillis, node);
                VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
                if (childTree != null)
                    getAllSnapshots(childTree, snapshots);
            }
        }
    }
    /**
     * Collects the file keys of every disk chain unit that any snapshot in the VM's extended file
     * layout refers to. A VM without snapshot layouts gives an empty set. Example: two snapshots
     * whose disk chains use keys {3, 5} and {5, 8} give {3, 5, 8}.
     */
    public Set<Integer> getReferencedDiskFileKeys(com.vmware.vim25.mo.VirtualMachine vm) throws SnapshotServiceException
    {
        try
        {
            Set<Integer> fileKeys = new HashSet<>(5);
            VirtualMachineFileLayoutExSnapshotLayout[] snapshotLayouts = vm.getLayoutEx().getSnapshot();
            if (snapshotLayouts == null)
                return fileKeys;
            for (VirtualMachineFileLayoutExSnapshotLayout snapshotLayout : snapshotLayouts)
                for (VirtualMachineFileLayoutExDiskLayout diskLayout : snapshotLayout.getDisk())
                    for (VirtualMachineFileLayoutExDiskUnit diskUnit : diskLayout.getChain())
                        for (int fk : diskUnit.getFileKey())
                            fileKeys.add(fk);
            return fileKeys;
        }
        catch (Throwable t)
        {
            throw new SnapshotServiceException(t);
        }
    }
    /**
     * For each requested uuid returns a savepoint built from the snapshot of that name, or a null
     * value when no snapshot has that name or the savepoint could not be built. When the VM has no
     * snapshots at all the result is an empty map, with no keys. Example: uuids [a, b] where only
     * a exists and builds gives {a: savepoint, b: null}.
     */
    public Map<String, Savepoint> discover(DiscoverSnapshotRequest request) throws SnapshotServiceException
    {
        try
        {
            try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(VmwareUtils.toHostInfo(gr, request.getDatacenter())))
            {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(request.getMorId(), si);
                String[] savepointUuids = request.getSavepointUuids();

                VirtualMachineSnapshotTree[] snapTree = vmwareVm.getSnapshot() != null ? vmwareVm.getSnapshot().getRootSnapshotList() : null;
                if (snapTree == null || snapTree.length == 0)
                    return Collections.emptyMap();

                // Keeps the request's order and uses null values to mark uuids not yet found; a
                // uuid requested twice becomes one key.
                Map<String, VirtualMachineSnapshotTree> foundSnapshots = new LinkedHashMap<>(2);
                for (String uuid : savepointUuids)
                    foundSnapshots.put(uuid, null);

                // The counter starts at the number of requested uuids, and the search stops early
                // once it reaches zero.
                findSnapshotByUuid(snapTree, foundSnapshots, new MutableInt(savepointUuids.length));

                Map<String, Savepoint> savepoints = new HashMap<>(savepointUuids.length);
                for (String uuid : foundSnapshots.keySet())
                {
                    VirtualMachineSnapshotTree node = foundSnapshots.get(uuid);

                    if (node == null)
                    {
                        savepoints.put(uuid, null);
                        continue;
                    }

                    ManagedObjectReference mor = node.getSnapshot();
                    // The snapshot object uses the same connection, so it must be read before the
                    // try block closes that connection.
                    VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(vmwareVm.getServerConnection(), mor);

                    // The request's add date, when given, replaces the snapshot's own create time
                    // as the creation date.
                    Savepoint savepoint = createSavepoint(request.getDatacenter(), node, snapshot, request.getSavepointAddDate());

                    savepoints.put(uuid, savepoint);
                }

                return savepoints;
            }
        }
        catch (Throwable t)
        {
            throw new SnapshotServiceException(t);
        }
    }
    /**
     * Asks the plugin to create the snapshot and returns whether the plugin reported success. A
     * plugin failure is logged and gives false; only exceptions are rethrown.
     */
    public boolean create(CreateSnapshotRequest request) throws SnapshotServiceException
    {
        try
        {
            try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(request.getHostInfo()))
            {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(request.getVmMorId(), si);
                return createSnapshot(request.getHostInfo(), vmwareVm, request.getSnapshotName(), request.getSnapshotDescription());
            }
        }
        catch (Throwable t)
        {
            throw new SnapshotServiceException(t);
        }
    }
    /**
     * Returns those names from snapshotNames that match a snapshot of the VM after unescaping. The
     * order follows the flattened map, not the input list, and a VM without snapshots gives an
     * empty list.
     */
    public List<String> getPhysicalExistingSnapshots(String vmMor, VmwareHostInfo hostInfo, List<String> snapshotNames) throws SnapshotServiceException {

        try
        {
            try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(hostInfo))
            {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vmMor, si);
                VirtualMachineSnapshotTree[] snapTree = vmwareVm.getSnapshot() != null ? vmwareVm.getSnapshot().getRootSnapshotList() : null;

                List<String> existingUuids = new ArrayList<>();
                if (snapTree != null && snapTree.length > 0)
                {
                    Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(20);
                    getAllSnapshots(snapTree, snapshots);
                    for (VirtualMachineSnapshotTree snapshot : snapshots.values())
                    {
                        String name = getName(snapshot);
                        if (snapshotNames.contains(name))
                            existingUuids.add(name);
                    }
                }
                return existingUuids;
            }
        }
        catch (Throwable t)
        {
            throw new SnapshotServiceException(t);
        }
    }
    /**
     * Asks the plugin to revert the VM to the named snapshot. Success and failure are both only
     * reported through the alerter; the method returns normally either way, and only exceptions
     * are rethrown.
     */
    public void revert(RevertFromSnapshotRequest request) throws SnapshotServiceException
    {

        try
        {
            try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(request.getHostInfo()))
            {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(request.getVmMorId(), si);

                RevertVmFromSnapshotRequest requestRevert = new RevertVmFromSnapshotRequest(vmwarePluginDtoHelperService.toPluginType(request.getHostInfo()),
                        vmwareVm.getMOR().getVal(),
                        request.getSnapshotName());

                alerter.l7info("vmware.services.job.execution.snapshot.revert", request.getSnapshotName(), vmwareVm.getName());

                EsxManagementService esxMgmtService = getEsxManagementService();
                RevertVmFromSnapshotResponse response = esxMgmtService.revertVmFromSnapshot(requestRevert);
                if (response.isSuccess())
                {
                    alerter.l7info("vmware.services.job.execution.snapshot.revert.success", request.getSnapshotName(), vmwareVm.getName());
                }
                else
                {
                    alerter.l7info("vmware.services.job.execution.snapshot.revert.failed", request.getSnapshotName(), vmwareVm.getName());
                    alerter.error(response.getException());
                }

            }
        }
        catch (Throwable t)
        {
            throw new SnapshotServiceException(t);
        }
    }


    /**
     * Searches the tree depth first, visiting each node before its children, and stores every node
     * whose unescaped name is a key of the map. The shared counter is decremented on each match,
     * and the search stops as soon as it reaches zero.
     */
    private void findSnapshotByUuid(VirtualMachineSnapshotTree[] snapTree, Map<String, VirtualMachineSnapshotTree> foundSnapshots, MutableInt left)
    {
        for (VirtualMachineSnapshotTree node : snapTree)
        {
            String name = getName(node);

            if (foundSnapshots.containsKey(name))
            {
                foundSnapshots.put(name, node);
                left.decrement();
                // Returning here ends only this level; the check after the recursive call passes
                // the stop up to the levels above.
                if (left.getValue() == 0)
                    return;
            }

            // go deep
            VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
            if (childTree != null)
            {
                findSnapshotByUuid(childTree, foundSnapshots, left);
                // Stops the outer loops once a deeper level has found the last requested snapshot.
                if (left.getValue() == 0)
                    return;
            }
        }
    }
    /**
     * Sends a create request to the plugin's ESX management service with the host, the VM's object
     * id value, the name and the description, logs the outcome, and returns the plugin's success
     * flag.
     */
    private boolean createSnapshot(VmwareHostInfo hostInfo ,com.vmware.vim25.mo.VirtualMachine vmwareVm, String snapshotName, String snapshotDescription) throws PluginServiceException {
        alerter.l7info("vmware.services.job.execution.snapshot.create", snapshotName, vmwareVm.getName());

        EsxManagementService esxMgmtService = getEsxManagementService();
        CreateVmSnapshotRequest request = new CreateVmSnapshotRequest(vmwarePluginDtoHelperService.toPluginType(hostInfo),
                vmwareVm.getMOR().getVal(),
                snapshotName,
                snapshotDescription);

        CreateVmSnapshotResponse response = esxMgmtService.createVmSnapshot(request);
        if (response.isSuccess())
        {
            alerter.l7info("vmware.services.job.execution.snapshot.create.success", snapshotName, vmwareVm.getName());
        }
        else
        {
            alerter.l7info("vmware.services.job.execution.snapshot.create.failed", snapshotDescription, vmwareVm.getName());
            alerter.error(response.getException());
        }
        return response.isSuccess();
    }
    /**
     * Returns true when the snapshot was removed or when no snapshot has that name, which is only
     * warned about; returns false when the removal reported an error. Free ESX hosts remove the
     * snapshot through the plugin by name; other hosts run a remove task on the snapshot object
     * found in the tree.
     */
    private boolean removeSnapshot(VmwareHostInfo hostInfo, com.vmware.vim25.mo.VirtualMachine vmwareVm, String snapshotName) throws RemoteException, InterruptedException, PluginServiceException {
        alerter.l7info("vmware.services.job.execution.savepoint.remove", snapshotName, vmwareVm.getName());

        // snapshot tree
        VirtualMachineSnapshot vmsnap = getSnapshotInTree(vmwareVm, snapshotName);
        // Without a matching snapshot no removal is attempted on either host type.
        if (vmsnap != null)
        {
            String error = hostInfo.isFreeEsx() ?
                    removeFromFreeEsx(hostInfo, vmwareVm, snapshotName)
                    :
                    removeFromEsx(vmsnap);

            // Both removal paths signal success with a null error text.
            if (error == null)
            {
                alerter.l7info("vmware.services.job.execution.savepoint.task.success", snapshotName, vmwareVm.getName());
                return true;
            }
            else
            {
                alerter.l7warn("vmware.services.job.execution.savepoint.task.failed", snapshotName, vmwareVm.getName(), error);
                return false;
            }
        }
        else
        {
            alerter.l7warn("vmware.services.job.execution.savepoint.no.snapshot", snapshotName, vmwareVm.getName());
            return true;
        }
    }
    /**
     * Passing false removes only this snapshot and keeps its children. The call blocks until the
     * task ends; the result is null on success, otherwise the task's failure reason.
     */
    private String removeFromEsx(VirtualMachineSnapshot vmsnap) throws RemoteException, InterruptedException {
        Task task = vmsnap.removeSnapshot_Task(false);
        String result = task.waitForTask();
        return "success".equalsIgnoreCase(result) ? null : VmwareUtils.getTaskFailureReason(task);
    }
    /**
     * Returns null when the plugin reports success; otherwise logs the exception when there is one
     * and returns its description as the error text.
     */
    private String removeFromFreeEsx(VmwareHostInfo hostInfo, com.vmware.vim25.mo.VirtualMachine vmwareVm, String snapshotName) throws PluginServiceException {
        EsxManagementService esxMgmtService = getEsxManagementService();
        DestroySnapshotRequest request = new DestroySnapshotRequest(vmwarePluginDtoHelperService.toPluginType(hostInfo),
                vmwareVm.getMOR().getVal(),
                snapshotName);
        DestroySnapshotResponse response = esxMgmtService.destroySnapshot(request);
        if (response.isSuccess())
            return null;
        else
        {
            if (response.getException() != null)
                alerter.error(response.getException());
            return Utils.getDescription(response.getException());
        }
    }
    /**
     * Returns a snapshot object for the first matching node of a depth-first search, or null when
     * the VM, the name or the snapshot info is missing or no node matches.
     */
    private VirtualMachineSnapshot getSnapshotInTree(com.vmware.vim25.mo.VirtualMachine vm, String snapshotName)
    {
        if (vm == null || snapshotName == null)
            return null;

        VirtualMachineSnapshotTree[] snapshotTrees = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
        if (snapshotTrees != null)
        {
            ManagedObjectReference mor = findSnapshotInTree(snapshotTrees, snapshotName);
            if (mor != null)
            {
                return new VirtualMachineSnapshot(vm.getServerConnection(), mor);
            }
        }
        return null;
    }
    /**
     * Returns the reference of the first node whose unescaped name equals snapshotName exactly,
     * checking each node before its children, or null when none matches.
     */
    private ManagedObjectReference findSnapshotInTree(VirtualMachineSnapshotTree[] snapshotTrees, String snapshotName)
    {
        // iterate through the snapshot tree
        for (VirtualMachineSnapshotTree node : snapshotTrees)
        {
            // Look for the specific snapshot
            String name = getName(node);
            if (snapshotName.equals(name))
            {
                return node.getSnapshot();
            }

            // go deep
            VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
            if (childTree != null)
            {
                ManagedObjectReference mor = findSnapshotInTree(childTree, snapshotName);
                if (mor != null)
                    return mor;
            }
        }
        return null;
    }
    /**
     * Snapshot names are unescaped before every comparison, so stored uuids match the readable
     * form of the name.
     */
    private String getName(VirtualMachineSnapshotTree node)
    {
        return StringUtils.unescapeVmwareUrlChars(node.getName());
    }
    /**
     * Creates a new VMware plugin instance on each call, with a log service that writes to both
     * alerters, and returns its ESX management service.
     */
    private EsxManagementService getEsxManagementService() throws PluginServiceException {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        return plugin.getEsxManagementService();
    }
    /**
     * Finds a snapshot by name the same way as getSnapshotInTree but returns the value of its
     * managed object reference, or null when nothing matches.
     */
    public String findSnapshotMorId(com.vmware.vim25.mo.VirtualMachine vm, String snapshotName)
    {
        if (vm == null || snapshotName == null)
            return null;

        VirtualMachineSnapshotTree[] snapshotTrees = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
        if (snapshotTrees != null)
        {
            ManagedObjectReference mor = findSnapshotInTree(snapshotTrees, snapshotName);
            if (mor != null)
            {
                return mor.getVal();
            }
        }
        return null;
    }

}
