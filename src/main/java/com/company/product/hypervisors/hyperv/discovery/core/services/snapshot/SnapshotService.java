/*
 * Keeps a virtual machine's stored savepoints in step with Hyper-V snapshots, reached through a
 * HypervService built from that VM, and uses each savepoint UUID as a snapshot instance ID.
 * discoverSnapshots finds host snapshots whose names begin with "Recovery point" and are not yet
 * stored, and passes their IDs to the discovery service. discover then builds Savepoint records,
 * with their disks and NICs, from those IDs and attaches them to the VM. update marks stored
 * savepoints CORRUPTED when their snapshot cannot be fetched, and NEUTRAL again when it comes
 * back. create, revert and removeSnapshot act on the host directly, and remove deletes host
 * snapshots and drops the matching savepoints from the VM.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.snapshot;

import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.hyperv.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.GetSummaryInformationResponse;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SummaryInformation;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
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
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("HypervSnapshotService")
public class SnapshotService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualDiskService virtualDiskService;

    @Autowired
    private VirtualNicService virtualNicService;

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    /**
     * Runs in a new transaction of its own, rolled back on any Throwable.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public List<String> remove(VirtualMachine vm, List<Savepoint> savepoints) throws SnapshotServiceException {
        try {
            vm = gr.reattach(vm);
            HypervService hypervService = HypervUtils.createHypervService(gr, vm);
            List<String> removedUuids = new ArrayList<>(savepoints.size());
            try {
                // A set gives fast lookups while the VM's list is scanned, and duplicate requested
                // UUIDs collapse into one.
                Set<String> candidateUuids = new HashSet<>(savepoints.size());
                for (Savepoint sp : savepoints) {
                    candidateUuids.add(sp.getUuid());
                }

                // An explicit iterator lets entries be removed during the loop without a
                // ConcurrentModificationException.
                for (Iterator<Savepoint> iterator = vm.getSavepoints().iterator(); iterator.hasNext(); ) {
                    Savepoint sp = iterator.next();
                    if (!candidateUuids.contains(sp.getUuid())) {
                        continue;
                    }

                    try {
                        removeSnapshot(hypervService, vm.getName(), sp.getUuid());
                    } catch (Throwable t) {
                        alerter.error(t);
                        // Stops at the first failure, so later savepoints are not tried and
                        // earlier removals are kept.
                        break;
                    }
                    removedUuids.add(sp.getUuid());
                    // The entry leaves the VM's list only after its host snapshot is gone.
                    iterator.remove();
                }
            } catch (Throwable t) {
                // Errors here are only reported, so the VM is still saved and the removals made so
                // far are kept.
                alerter.error(t);
            }
            gr.save(vm);
            return removedUuids;
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Checks each stored savepoint of the VM against the host and records only changes of check
     * state.
     */
    public void update(VirtualMachine vm) throws SnapshotServiceException {
        try {
            List<Savepoint> savepoints = vm.getSavepoints();
            // Maps each UUID to its id so the savepoint can be loaded again by id. If two
            // savepoints share a UUID, the later id wins.
            Map<String, Long> savepointUuidToId = new HashMap<>();
            if (savepoints != null) {
                for (Savepoint savepoint : savepoints) {
                    savepointUuidToId.put(savepoint.getUuid(), savepoint.getId());
                }
            }
            // With no savepoints, no connection to the host is made.
            if (!savepointUuidToId.isEmpty()) {
                // One timestamp is shared by every savepoint marked in this pass.
                DateTime now = DatetimeUtils.getCurrentDatetime();
                HypervService hypervService = HypervUtils.createHypervService(gr, vm);
                Msvm_VirtualSystemSnapshotService snapshotService = hypervService.getVirtualSystemSnapshotService();
                for (String savepointUuid : savepointUuidToId.keySet()) {
                    InstanceId instanceId = InstanceId.fromInstanceId(savepointUuid);
                    Msvm_VirtualSystemSettingData snapshot = null;
                    try {
                        snapshot = snapshotService.getSnapshot(instanceId);
                    } catch (HypervException e) {
                        // a missing snapshot is treated as corrupted below
                    }

                    // The savepoint is read again by id, and it is skipped if it is no longer
                    // stored.
                    Savepoint savepoint = gr.get(Savepoint.class, savepointUuidToId.get(savepointUuid));
                    if (savepoint == null) {
                        continue;
                    }

                    // A null result and a HypervException both count as missing. The state and
                    // warning change only on the move into CORRUPTED, so later passes stay quiet.
                    if (snapshot == null) {
                        if (!Savepoint.CHECK_STATE.CORRUPTED.equals(savepoint.getCheckState())) {
                            savepoint.setChecked(now).setCheckState(Savepoint.CHECK_STATE.CORRUPTED);
                            gr.save(savepoint);
                            alerter.l7warn(Options.prefixedBy(new Identifiable[]{vm}), "hyperv.services.snapshot.not.found", savepoint.getUuid());
                        }
                        continue;
                    }

                    // A snapshot seen again after being CORRUPTED goes back to NEUTRAL. Other
                    // check states are left as they are.
                    if (Savepoint.CHECK_STATE.CORRUPTED.equals(savepoint.getCheckState())) {
                        savepoint.setChecked(now).setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
                        gr.save(savepoint);
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{vm}), "hyperv.services.snapshot.found.back", savepoint.getUuid());
                    }
                }
            }
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Only reports new snapshots to the discovery service. Savepoints are created and attached
     * later through that request.
     */
    public void discoverSnapshots(VirtualMachine vm, Msvm_ComputerSystem hypervVm) throws SnapshotServiceException {
        try {
            Set<String> existingSavepointUuids = new HashSet<>(10);
            Set<String> foundUuids = new HashSet<>();
            // Existing UUIDs are collected inside a read block on a reattached copy, because the
            // VM passed in may be detached.
            gr.read(() -> {
                VirtualMachine localVm = gr.reattach(vm);
                existingSavepointUuids.addAll(localVm.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toList()));
            });

            List<Msvm_VirtualSystemSettingData> snapshots = hypervVm.getSnapshots();
            if (snapshots != null && !snapshots.isEmpty()) {
                for (Msvm_VirtualSystemSettingData snapshot : snapshots) {
                    String name = snapshot.getElementName();
                    // The prefix match ignores case, so "recovery POINT 1" counts. Snapshots with
                    // other names, or with a null name, are skipped.
                    if (name == null || !name.toLowerCase().startsWith("Recovery point".toLowerCase())) {
                        continue;
                    }

                    String savepointUuid = snapshot.getInstanceID();
                    if (!existingSavepointUuids.contains(savepointUuid)) {
                        foundUuids.add(savepointUuid);
                    }
                }
            }

            // The discovery service is called only when at least one unknown snapshot was found.
            if (!foundUuids.isEmpty()) {
                AccountSavepointsRequest request = new AccountSavepointsRequest(vm, foundUuids.toArray(new String[foundUuids.size()]), null);
                hypervDiscoveryService.accountSavepoints(request);
            }
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * A null savepointAddDate makes each savepoint take its creation time from the host snapshot.
     */
    public void discover(VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate) throws SnapshotServiceException {
        try {
            alerter.l7info("hyperv.services.discovery.savepoint.start", vm.getName());
            // All host calls happen here, before the write block, so that block only changes the
            // VM's list.
            Map<String, Savepoint> foundSavepoints = findSavepoints(vm, savepointUuids, savepointAddDate);
            addSavepointsToVm(vm, foundSavepoints);
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Returns the host instance ID of the new snapshot, or null when creating or renaming it
     * fails.
     */
    public String create(VirtualMachine vm, String snapshotId, String snapshotDescription, HypervService hypervService) throws HypervException {
        alerter.l7info("hyperv.services.discovery.snapshot.create", vm.getName());

        String vmId = vm.getUuid();
        InstanceId instanceId = InstanceId.fromInstanceId(vmId);
        Msvm_VirtualSystemSnapshotService service = hypervService.getVirtualSystemSnapshotService();
        Msvm_VirtualSystemSettingData snapshot = service.createSnapshot(instanceId, 2);

        // A missing snapshot or instance ID is logged as a warning and gives null, with nothing to
        // clean up.
        if (snapshot != null && snapshot.getInstanceId() != null) {
            try {
                // The element name is set to snapshotId so that getSnapshotInstanceIdBySnapshotId
                // can find this snapshot later.
                snapshot.setElementName(snapshotId);
                snapshot.setCaption(snapshotDescription);
                hypervService.getVirtualSystemManagementService().modifySystemSettings(snapshot);
            } catch (HypervException e) {
                alerter.error(e);
                // When the rename fails, the new snapshot is destroyed, so no snapshot under its
                // default name is left behind.
                removeSnapshot(hypervService, vm.getName(), snapshot.getInstanceID());
                return null;
            }

            alerter.l7info("hyperv.services.discovery.snapshot.create.success", snapshot.getInstanceID(), vm.getName());
        } else {
            alerter.l7warn("hyperv.services.discovery.snapshot.create.failed", vm.getName());
            return null;
        }

        return snapshot.getInstanceID();
    }

    /**
     * Looks up the VM's snapshots on the host and returns the instance ID of the first one whose
     * element name equals snapshotId exactly, case included, or null if none matches. A null
     * snapshotId throws NullPointerException once any snapshot exists.
     */
    public String getSnapshotInstanceIdBySnapshotId(VirtualMachine vm, String snapshotId, HypervService hypervService) throws HypervException {
        Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm.getUuid(), hypervService);

        List<Msvm_VirtualSystemSettingData> snapshots = hypervVm.getSnapshots();
        if (snapshots != null && !snapshots.isEmpty()) {
            for (Msvm_VirtualSystemSettingData snapshot : snapshots) {
                String name = snapshot.getElementName();
                if (snapshotId.equals(name)) {
                    return snapshot.getInstanceID();
                }
            }
        }
        return null;
    }

    /**
     * Applies the snapshot on the host. Failures propagate to the caller unchanged.
     */
    public void revert(VirtualMachine vm, String snapshotInstanceId, HypervService hypervService) throws Exception {
        alerter.l7info("hyperv.services.discovery.snapshot.revert", snapshotInstanceId, vm.getName());
        InstanceId instanceId = InstanceId.fromInstanceId(snapshotInstanceId);
        Msvm_VirtualSystemSnapshotService service = hypervService.getVirtualSystemSnapshotService();
        service.applySnapshot(instanceId);
        alerter.l7warn("hyperv.services.discovery.snapshot.revert.success", snapshotInstanceId, vm.getName());
    }

    /**
     * Runs inside a write block on a reattached VM, so the existing UUIDs are read again there and
     * savepoints added since the earlier check are not added twice.
     */
    private void addSavepointsToVm(VirtualMachine vm, Map<String, Savepoint> savepointMap) throws Exception {
        gr.write(() -> {
            VirtualMachine localVm = gr.reattach(vm);
            Set<String> existingSavepoints = new HashSet<>();
            if (localVm.getSavepoints() != null) {
                existingSavepoints.addAll(localVm.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toList()));
            }

            for (String savepointUuid : savepointMap.keySet()) {
                if (existingSavepoints.contains(savepointUuid)) {
                    continue;
                }

                Savepoint foundSavepoint = savepointMap.get(savepointUuid);
                // Null entries come from createSavepoint failures. They are logged and left off
                // the VM.
                if (foundSavepoint == null) {
                    alerter.l7warn("hyperv.services.discovery.savepoint.cannot.find", savepointUuid, vm.getName());
                    continue;
                }

                localVm.getSavepoints().add(foundSavepoint);
            }
        });
    }

    /**
     * Keys the map by requested UUID. A value is null when building that savepoint failed, while
     * an exception from getSnapshot ends the whole discovery. Duplicate UUIDs share one entry.
     */
    private Map<String, Savepoint> findSavepoints(VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate) throws Exception {
        HypervService hypervService = HypervUtils.createHypervService(gr, vm);

        Map<String, Savepoint> foundSavepoints = new HashMap<>(savepointUuids.length);
        Msvm_VirtualSystemSnapshotService snapshotService = hypervService.getVirtualSystemSnapshotService();

        for (String savepointUuid : savepointUuids) {
            InstanceId instanceId = InstanceId.fromInstanceId(savepointUuid);
            Msvm_VirtualSystemSettingData snapshot = snapshotService.getSnapshot(instanceId);

            Savepoint savepoint = createSavepoint(snapshot, savepointAddDate);
            foundSavepoints.put(savepointUuid, savepoint);
        }

        return foundSavepoints;
    }

    /**
     * Any failure is reported and gives null, so a single bad snapshot does not stop the other
     * savepoints from being built.
     */
    private Savepoint createSavepoint(Msvm_VirtualSystemSettingData snapshot, @N DateTime savepointAddDate) {
        try {
            GetSummaryInformationResponse summary = snapshot.getSummaryInformation();
            Msvm_SummaryInformation summaryInformation = summary.getSummaryInformation();

            // A non-zero return value from the summary query rejects the snapshot, and the catch
            // below turns that into null.
            if (summary.getReturnValue() != 0) {
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.savepoint.error.summary", summary.getReturnValue()));
            }

            Msvm_MemorySettingData memoryInfo = snapshot.getMemorySettingData();
            Long hwVersion = HypervUtils.extractHwVersion(snapshot.getVersion());
            int coreCount = summaryInformation.getNumberOfProcessors();
            long memoryMb = memoryInfo.getVirtualQuantity().longValue();
            String creationTime = snapshot.getCreationTime();
            String hwUuid = snapshot.getBIOSSerialNumber();

            // Each new savepoint is FULL, starts NEUTRAL in both states and is unchecked. It takes
            // the given add date when there is one, otherwise the snapshot's creation time string
            // parsed by DateTime.
            Savepoint sp = new Savepoint()
                    .setUuid(snapshot.getInstanceID())
                    .setType(Savepoint.TYPE.FULL)
                    .setName(snapshot.getElementName())
                    .setHwVersion(hwVersion)
                    .setHwUuid(hwUuid)
                    .setCoreCount(coreCount)
                    .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                    .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                    .setChecked(null)
                    .setMemorySize(memoryMb)
                    .setCreated(savepointAddDate == null ? new DateTime(creationTime) : savepointAddDate)
                    .setVirtualDisks(new ArrayList<>(5))
                    .setVirtualNics(new ArrayList<>(5))
                    .setMetadata(null);

            //Discover virtual disks
            List<Msvm_StorageAllocationSettingData> storageMappings = snapshot.getStorageAllocationSettingData();
            // Each disk is linked back to the savepoint. Mappings for which the disk service
            // returns null are skipped.
            for (Msvm_StorageAllocationSettingData mapping : storageMappings) {
                Disk disk = virtualDiskService.getDiskInfo(snapshot, mapping);
                if (disk != null) {
                    disk.setSavepoint(sp);
                    sp.getVirtualDisks().add(disk);
                }
            }

            //Discover nics
            List<? extends CIM_EthernetPortAllocationSettingData> nicMappings = snapshot.getEthernetPortSettingData();
            // NICs follow the same pattern as disks: each is linked back to the savepoint, and
            // null results are skipped.
            for (CIM_EthernetPortAllocationSettingData mapping : nicMappings) {
                Nic nic = virtualNicService.getNicInfo(snapshot, mapping);
                if (nic != null) {
                    nic.setSavepoint(sp);
                    sp.getVirtualNics().add(nic);
                }
            }

            return sp;

        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * A snapshot that is already gone is not an error here. A NOT_FOUND condition, or a null fetch
     * result, only logs a warning, while any other fetch error is rethrown.
     */
    public void removeSnapshot(HypervService hypervService, String name, String uuid) throws HypervException {
        alerter.l7info("hyperv.services.discovery.savepoint.remove", uuid, name);
        InstanceId instanceId = InstanceId.fromInstanceId(uuid);
        Msvm_VirtualSystemSnapshotService service = hypervService.getVirtualSystemSnapshotService();

        boolean snapshotExist = true;
        Msvm_VirtualSystemSettingData snapshot = null;
        try {
            snapshot = service.getSnapshot(instanceId);
        } catch (Throwable t) {
            if (Hierarchical.CONDITION.NOT_FOUND.equals(HypervUtils.resolveCondition(t))) {
                snapshotExist = false;
            } else {
                throw t;
            }
        }

        // The snapshot is destroyed only when the fetch returned one, so a missing snapshot never
        // reaches destroySnapshot.
        if (snapshotExist && snapshot != null) {
            service.destroySnapshot(instanceId);
            alerter.l7info("hyperv.services.discovery.savepoint.task.success", uuid, name);
        } else {
            alerter.l7warn("hyperv.services.discovery.savepoint.no.snapshot", uuid, name);
        }
    }
}
