/*
 * Reconciles a VM's stored virtual disk records with the disk devices vSphere reports, then judges
 * whether the VM's disks can be handled. update drives one pass: it indexes the VM's existing
 * disks by device key, lets discoverDisk create or refresh one record per reported device and
 * stamp it with a shared timestamp, drops every record not stamped in that pass, fills allocated
 * sizes from the file layout through calculateAllocatedSize, and derives the VM-level verdict in
 * collectSupportedState. getDiskInfo is a separate, read-only lookup that turns one device into a
 * Disk tied to its datastore. Both paths resolve backings to the root of their parent chain with
 * findSourceBi and resolve datastores through DatastoreService.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.call.UpdateVmDisksResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.call.UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED;
import com.company.product.hypervisors.vmware.discovery.core.services.call.UpdateVmDisksResponse.VM_DISKS_WARNING;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualDiskServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.string.ToStringOneLevelStyle;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualSCSIController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("VmwareVirtualDiskService")
public class VirtualDiskService {

    /**
     * The discovery Alerter bean. Every warning and info message in this class goes through it,
     * keyed by a message code.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Resolves a datastore MOR value within a datacenter to the stored Datastore. A null result
     * makes discovery skip the disk.
     */
    @Autowired private DatastoreService datastoreService;
    /**
     * Consulted only for new, unsupported disks, to decide whether they are attached for hot add
     * and must not be recorded.
     */
    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;


    /**
     * Runs one discovery pass and mutates vm.getVirtualDisks() in place. It returns the VM-level
     * not-supported and warning values. Any Throwable, including runtime errors, is wrapped in
     * VirtualDiskServiceException. Controller map keys are device keys matched against each disk's
     * controller key.
     */
    public UpdateVmDisksResponse update(Datacenter dc,
                                        VirtualMachine vm,
                                        VirtualMachineFileLayoutEx layout,
                                        List<VirtualDisk> disks,
                                        String esxVersion,
                                        Map<Integer, VirtualController> controllers,
                                        Map<Integer, VirtualSCSIController> scsiControllers
                                        ) throws VirtualDiskServiceException {
        try {

            // Keyed by device key, so a reported device with the same key updates the existing
            // record instead of creating a duplicate. If two stored disks share a key, the later
            // one in the list takes the map slot.
            Map<Integer, com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk> existingDisks = new HashMap<>(5);
            // Filled by discoverDisk with the device keys of raw-mapping disks.
            // calculateAllocatedSize uses it only to log their sizes.
            Set<Integer> rdmDisks = new HashSet<>(2);
            // One timestamp is taken for the whole pass and handed to every discoverDisk call. The
            // removal loop relies on exact equality with it, so it must not be re-read per disk.
            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();

            //load existing disks on vm
            for (com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk disk :  vm.getVirtualDisks()) {
                existingDisks.put(disk.getIdentifier(), disk);
            }

            //load devices from vmware
            for (VirtualDisk vd : disks) {
                // A device may be skipped inside this call (no datastore, unknown backing, or a
                // hot-add disk). A skipped device's existing record is then not stamped, so it is
                // removed below.
                discoverDisk(rdmDisks, existingDisks, vm, dc, vd, controllers, scsiControllers, currentDatetime);
            }

            //remove disks
            for (Iterator<com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk> iterator = vm.getVirtualDisks().iterator(); iterator.hasNext();) {
                com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk disk = iterator.next();
                // Unstamped records are either for devices that vanished or for devices that
                // discoverDisk returned from before updating.
                if (!disk.getUpdated().equals(currentDatetime)) {
                    alerter.l7info("vmware.services.discovery.removing.disk", new Object[] {disk.getName(), disk.getFileName(), disk.isValid()});
                    // Iterator.remove is needed because the list is modified while it is being
                    // iterated. Removing through the list itself would throw
                    // ConcurrentModificationException.
                    iterator.remove();   // remove disk from list
                }
            }

            // Without layout data, both allocated sizes fall back to the full capacity, replacing
            // the zeroes discoverDisk wrote. The 2 TB check then treats each disk as fully
            // allocated.
            if (layout == null || layout.getFile() == null || layout.getDisk() == null) {
                alerter.l7warn("vmware.services.discovery.vm.disk.no.layout", vm.getName());
                for (com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk vd : vm.getVirtualDisks()) {
                    vd.setAllocatedWithSnapshotsInKb(vd.getCapacityInKb());
                    vd.setAllocatedInKb(vd.getCapacityInKb());
                }
            } else {
                alerter.l7warn("vmware.services.discovery.vm.disk.layout", ReflectionToStringBuilder.toString(layout, ToStringRecursiveStyle.getInstance()));
                // Runs after removal, so only disks still on the VM get sizes.
                calculateAllocatedSize(vm.getVirtualDisks(), rdmDisks, layout);
            }

            // Evaluated on the final disk list after sizes are set, because the old-host check
            // compares allocated sizes.
            Pair<VM_DISKS_NOT_SUPPORTED, VM_DISKS_WARNING> supportedInfo = collectSupportedState(vm.getVirtualDisks(), esxVersion);

            return new UpdateVmDisksResponse(supportedInfo.getOne(), supportedInfo.getTwo());

        } catch (Throwable t) {
            throw new VirtualDiskServiceException(t);
        }
    }

    /**
     * Used to define the supported state and warning values for VM having one or more disks.
     * DO NOT ALLOW RDM, INDEPENDENT DISKS for regular VMs
     * DO NOT ALLOW DISKS ON PMEM
     * WARN IF SOME DISK IS RDM, INDEPENDENT + VM DISKS ARE MIXED PHYSICAL AND VIRTUAL STORAGE
     * WARN IF SOME DISK IS TOO LARGE AND ESX HOST DOESNT SUPPORT 2TB
     */
    private Pair<UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED, UpdateVmDisksResponse.VM_DISKS_WARNING> collectSupportedState(List<com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk> virtualDisks,
                                                        String esxVersion) {
        // The rules run in order, and later ones can change the result. Example: three disks, one
        // PHYSICAL, host 5.1, all three at or above 2 TB. The RDM count 1 is not 3, so the warning
        // becomes INDEPENDENT_OR_RDM_PHYSICAL. The size check then finds 3 of 3 too large, so the
        // verdict becomes ALL_TOO_LARGE_AND_LOW_HOST_VERSION while the RDM warning stays.
        VM_DISKS_WARNING vmWarning = VM_DISKS_WARNING.NO_WARNING;   // default
        VM_DISKS_NOT_SUPPORTED vmNotSupported = VM_DISKS_NOT_SUPPORTED.SUPPORTED; // default
        boolean hasPmemDisk = false;
        int rdmDiskCount = 0;
        for (com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk virtualDisk : virtualDisks) {
            // Independent and physical RDM disks are counted together. ON_PMEM_DATASTORE only sets
            // a flag, and any other state has no effect.
            switch (virtualDisk.getSupportedState()) {
                case INDEPENDENT:
                case PHYSICAL: rdmDiskCount++; break;
                case ON_PMEM_DATASTORE: hasPmemDisk = true; break;
                default:
            }
        }
        if (hasPmemDisk) {
            vmNotSupported = VM_DISKS_NOT_SUPPORTED.ONE_DISK_AT_PMEM_DATASTORE;
        } else if (rdmDiskCount > 0) {
            // The VM is rejected only when every disk is independent or physical RDM. A mix with
            // normal disks yields just a warning. An empty list keeps the count at zero and never
            // reaches this test.
            if (rdmDiskCount == virtualDisks.size()) {
                vmNotSupported = VM_DISKS_NOT_SUPPORTED.ALL_INDEPENDENT_OR_RDM_PHYSICAL;
            } else {
                vmWarning = VM_DISKS_WARNING.INDEPENDENT_OR_RDM_PHYSICAL;
            }
        }
        // A compare result below zero means the host version sorts before 5.5. The check is
        // skipped once any not-supported value has been set.
        if (vmNotSupported == VM_DISKS_NOT_SUPPORTED.SUPPORTED && VersionComparator.compare(esxVersion, "5.5")<0) {
            int invalidDisksCount = 0;
            // A disk counts when (allocatedInKb + 1) * 1024 reaches 2^41 bytes. So it counts from
            // 2,147,483,647 KB upward: that value gives 2,147,483,648 * 1024 = 2^41 exactly. The
            // 2L literal makes the right side a long product.
            for (com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk vd : virtualDisks) {
                // allocated size in bytes compared to 2 TB
                if ((vd.getAllocatedInKb()+1) * 1024>= 2L * 1024 * 1024 * 1024 * 1024) {
                    invalidDisksCount++;
                }
            }
            // esx version too old and some disks have too big allocated size
            if (invalidDisksCount>0)
                if (invalidDisksCount==virtualDisks.size())
                    vmNotSupported = VM_DISKS_NOT_SUPPORTED.ALL_TOO_LARGE_AND_LOW_HOST_VERSION;
                else
                    vmWarning = VM_DISKS_WARNING.TOO_LARGE_AND_LOW_HOST_VERSION;
        }
        // Only one warning slot is returned, so a too-large warning replaces an earlier RDM
        // warning. When every disk is too large, the VM becomes not supported and keeps whatever
        // warning it had.
        return new ImmutablePair<>(vmNotSupported, vmWarning);
    }

    /**
     * Maps one reported device onto a stored disk record, creating it if its key is new, and
     * stamps it with the pass timestamp. It returns early without touching any record when no
     * datastore is found, the backing type is unknown, or a new unsupported disk is used in hot
     * add. The device is cast to VirtualDisk, so callers must pass disk devices only.
     */
    private void discoverDisk(Set<Integer> rdmDisks,
                              Map<Integer, com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk> existingDisks,
                              VirtualMachine vm,
                              Datacenter dc,
                              VirtualDevice device,
                              Map<Integer, VirtualController> controllers,
                              Map<Integer,
                              VirtualSCSIController> scsiControllers,
                              DateTime timestamp) throws DatastoreServiceException {

        // Starts as SUPPORTED. The backing branches and the PMEM datastore check below may change
        // it, and only SUPPORTED makes the disk valid.
        com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE supportedState = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE.SUPPORTED;
        String dsMor = null;
        String filename = null;
        // The device key becomes the disk identifier. It matches the keys in update's
        // existingDisks map and the keys of the layout's disk entries.
        Integer diskIdentifier = device.getKey();
        VirtualDeviceBackingInfo backingInfo = device.getBacking();
        VirtualDisk virtualDisk = (VirtualDisk) device;
        String name = StringUtils.unescapeVmwareUrlChars(device.getDeviceInfo().getLabel());
        String extendedInfo = null;


        com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.TYPE diskType;
        // The branches go from specific backing classes to the generic
        // VirtualDeviceFileBackingInfo. Because of this order, the PMEM branch only sees file
        // backings that no earlier branch matched.
        if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {
            // Datastore, file name and disk mode all come from the root of the parent chain, not
            // from the current backing.
            VirtualDiskFlatVer2BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
            diskType = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.TYPE.FLAT;
            ManagedObjectReference ds = bi.getDatastore();
            if (ds == null && bi.getParent() != null) {
                ds = bi.getParent().getDatastore();
            }
            if (ds == null) {
                alerter.l7warn("vmware.services.discovery.vm.disk.no.ds", name);
                return;
            }
            dsMor = ds.getVal();
            filename = bi.getFileName();
            // Either independent mode marks the disk INDEPENDENT. That makes it invalid and counts
            // it toward the RDM rules in collectSupportedState.
            if ("independent_persistent".equals(bi.getDiskMode()) || "independent_nonpersistent".equals(bi.getDiskMode())) {
                supportedState = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE.INDEPENDENT;
            }
            extendedInfo = ReflectionToStringBuilder.toString(bi, ToStringOneLevelStyle.getInstance());
        } else if (backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            diskType = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.TYPE.RAW;
            VirtualDiskRawDiskMappingVer1BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
            ManagedObjectReference ds = bi.getDatastore();
            if (ds == null) {
                alerter.l7warn("vmware.services.discovery.vm.disk.no.ds", name);
                return;
            }
            dsMor = ds.getVal();
            filename = bi.getFileName();
            // Every raw-mapping disk is recorded for size logging regardless of mode. Only one in
            // physical compatibility that is also independent becomes PHYSICAL; a virtual-mode or
            // dependent physical mapping stays SUPPORTED.
            rdmDisks.add(diskIdentifier);
            if (("physical".equals(bi.getCompatibilityMode()) || "physicalMode".equals(bi.getCompatibilityMode())) &&
                    ("independent_persistent".equals(bi.getDiskMode()) || "independent_nonpersistent".equals(bi.getDiskMode()))) {
                supportedState = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE.PHYSICAL;
            }
            extendedInfo = ReflectionToStringBuilder.toString(bi, ToStringOneLevelStyle.getInstance());
        } else if (backingInfo instanceof VirtualDiskSparseVer1BackingInfo) {
            diskType = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.TYPE.SPARSE;
            // Unlike the flat branch, disk mode here is read from the current backing, while
            // datastore and file name come from the root of its parent chain.
            VirtualDeviceFileBackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo)backingInfo);
            ManagedObjectReference ds = bi.getDatastore();
            if (ds == null) {
                alerter.l7warn("vmware.services.discovery.vm.disk.no.ds", name);
                return;
            }
            dsMor = ds.getVal();
            filename = bi.getFileName();
            String diskMode;
            if (backingInfo instanceof VirtualDiskSparseVer1BackingInfo) {
                diskMode = ((VirtualDiskSparseVer1BackingInfo)backingInfo).getDiskMode();
            } else if (backingInfo instanceof  VirtualDiskSparseVer2BackingInfo) {
                diskMode = ((VirtualDiskSparseVer2BackingInfo)backingInfo).getDiskMode();
            } else {
                diskMode = ((VirtualDiskSeSparseBackingInfo)backingInfo).getDiskMode();
            }

            if ("independent_persistent".equals(diskMode) || "independent_nonpersistent".equals(diskMode)) {
                supportedState = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE.INDEPENDENT;
            }
            extendedInfo = ReflectionToStringBuilder.toString(bi, ToStringOneLevelStyle.getInstance());

        } else if (backingInfo instanceof VirtualDiskSparseVer2BackingInfo) {
            // Handled the same way as the Ver1 sparse branch and stored with the same SPARSE type.
            diskType = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.TYPE.SPARSE;
            VirtualDeviceFileBackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo)backingInfo);
            ManagedObjectReference ds = bi.getDatastore();
            if (ds == null) {
                alerter.l7warn("vmware.services.discovery.vm.disk.no.ds", name);
                return;
            }
            dsMor = ds.getVal();
            filename = bi.getFileName();
            String diskMode;
            if (backingInfo instanceof  VirtualDiskSparseVer1BackingInfo) {
                diskMode = ((VirtualDiskSparseVer1BackingInfo)backingInfo).getDiskMode();
            } else if (backingInfo instanceof  VirtualDiskSparseVer2BackingInfo) {
                diskMode = ((VirtualDiskSparseVer2BackingInfo)backingInfo).getDiskMode();
            } else {
                diskMode = ((VirtualDiskSeSparseBackingInfo)backingInfo).getDiskMode();
            }

            if ("independent_persistent".equals(diskMode) || "independent_nonpersistent".equals(diskMode)) {
                supportedState = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE.INDEPENDENT;
            }
            extendedInfo = ReflectionToStringBuilder.toString(bi, ToStringOneLevelStyle.getInstance());

        } else if (backingInfo instanceof VirtualDiskSeSparseBackingInfo) {
            // SeSparse is also stored as SPARSE, so the stored type does not tell the three sparse
            // formats apart.
            diskType = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.TYPE.SPARSE;
            VirtualDeviceFileBackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo)backingInfo);
            ManagedObjectReference ds = bi.getDatastore();
            if (ds == null) {
                alerter.l7warn("vmware.services.discovery.vm.disk.no.ds", name);
                return;
            }
            dsMor = ds.getVal();
            filename = bi.getFileName();
            String diskMode;
            if (backingInfo instanceof  VirtualDiskSparseVer1BackingInfo) {
                diskMode = ((VirtualDiskSparseVer1BackingInfo)backingInfo).getDiskMode();
            } else if (backingInfo instanceof  VirtualDiskSparseVer2BackingInfo) {
                diskMode = ((VirtualDiskSparseVer2BackingInfo)backingInfo).getDiskMode();
            } else {
                diskMode = ((VirtualDiskSeSparseBackingInfo)backingInfo).getDiskMode();
            }

            if ("independent_persistent".equals(diskMode) || "independent_nonpersistent".equals(diskMode)) {
                supportedState = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE.INDEPENDENT;
            }
            extendedInfo = ReflectionToStringBuilder.toString(bi, ToStringOneLevelStyle.getInstance());

        } else if (backingInfo instanceof VirtualDeviceFileBackingInfo) {
            // For a generic file backing, the disk is kept only when its datastore's type is PMEM,
            // compared without case. Any other or unknown datastore is reported as an unknown disk
            // and skipped.
            ManagedObjectReference ds = ((VirtualDeviceFileBackingInfo)backingInfo).getDatastore();
            if (ds == null) {
                alerter.l7warn("vmware.services.discovery.vm.disk.no.ds", name);
                return;
            }
            dsMor = ds.getVal();
            filename = ((VirtualDeviceFileBackingInfo)backingInfo).getFileName();
            diskType = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.TYPE.PMEM;
            extendedInfo = ReflectionToStringBuilder.toString(backingInfo, ToStringOneLevelStyle.getInstance());

            Datastore datastore = datastoreService.getByUuidAndDatacenter(dsMor, dc);
            if (datastore == null || !"PMEM".equalsIgnoreCase(datastore.getType())) {
                alerter.l7warn("vmware.services.discovery.vm.disk.unknown", name, backingInfo.getClass().getName());
                return;
            }
            supportedState = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE.ON_PMEM_DATASTORE;
        } else {
            // Backings that are not file backings have no datastore or file name, so they are
            // reported and skipped.
            alerter.l7warn("vmware.services.discovery.vm.disk.unknown", name, backingInfo.getClass().getName());
            return;
        }

        // If the datastore is missing, processing ends here. An existing record for this device is
        // then not stamped, and update removes it.
        Datastore datastore = datastoreService.getByUuidAndDatacenter(dsMor, dc);
        if (datastore == null) {
            alerter.l7warn("vmware.services.discovery.vm.disk.no.ds2", name, dsMor);
            return;
        }

        // disks on a PMEM datastore are not supported
        if ("PMEM".equalsIgnoreCase(datastore.getType())) {
            // This overrides INDEPENDENT or PHYSICAL set by the branches, so a PMEM datastore
            // takes precedence in the per-disk state, as it does in collectSupportedState.
            supportedState = com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE.ON_PMEM_DATASTORE;
        }

        // iofilter
        String[] ioFilters = virtualDisk.getIofilter();
        // An empty string, not null, is stored when there are no filters or none match. Only the
        // first non-empty filter containing either substring is kept.
        String nbrIoFilter = "";
        if (ioFilters != null && ioFilters.length > 0) {
            for (int i = 0; i < ioFilters.length; i++) {
                if ((!StringUtils.isEmpty(ioFilters[i])) && (ioFilters[i].contains("nakfilter") || ioFilters[i].contains("nbrfilter"))) {
                    nbrIoFilter = ioFilters[i];
                    break;
                }
            }
        }

        // scsi id
        String scsiId = "";
        // Only controllers in scsiControllers yield an id; disks on other controllers keep an
        // empty string. The id is (controller key - 1000) + ":0:" + unit + ":0". For example, key
        // 1001 and unit 3 give "1:0:3:0".
        for (Map.Entry<Integer, VirtualSCSIController> controller : scsiControllers.entrySet()) {
            if (device.getControllerKey().intValue() == controller.getKey().intValue()) {
                scsiId = (controller.getKey() - 1000) + ":0:" + device.getUnitNumber() + ":0";
                break;
            }
        }

        // Reuses the stored record for this device key, so its id and other fields carry over. The
        // fallback object is constructed on every call, even when unused, and stays detached from
        // the VM unless it is added below.
        com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk vdisk = ObjectUtils.<com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk>firstNonNull(existingDisks.get(diskIdentifier), new com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk());

        // hypervisor is responsible for this disk
        boolean valid = supportedState == com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.SUPPORTED_STATE.SUPPORTED;
        String controllerName = VmwareUtils.detectControllerName(device.getControllerKey(), controllers);
        // Allocated sizes are reset to zero on every pass. update then fills them, and
        // calculateAllocatedSize adds to allocatedWithSnapshots, so without this reset that value
        // would grow across passes. Disks with no layout entry keep zero.
        vdisk
                .setName(name).setCapacityInKb(virtualDisk.getCapacityInKB())
                .setAllocatedInKb(0L)
                .setAllocatedWithSnapshotsInKb(0L)
                .setFileName(filename)
                .setType(diskType)
                .setValid(valid)
                .setIoFilter(nbrIoFilter)
                .setSupportedState(supportedState)
                .setDatastore(datastore)
                .setScsiId(scsiId)
                .setControllerName(controllerName)
                .setUpdated(timestamp);

        // new record, set id from vmware
        if (vdisk.getId() == null) {
            // Only new, unsupported disks are checked for hot-add use. An existing record that
            // becomes unsupported stays on the VM with valid set to false.
            if (valid == false) {
                //disk is not supported and is used in hot add, ignore it
                if( hypervisorDiscoveryService.isUsedInHotAdd(vm, vdisk)) {
                    alerter.l7info("vmware.services.discovery.skip.hot.add.disk", vdisk.getName());
                    // The skipped disk is never added, so it plays no part in sizing or in
                    // collectSupportedState.
                    return;
                }
            }

            // Identifier and VM link are set only on new records; existing ones keep theirs.
            // Adding to vm.getVirtualDisks() here is fine because update is iterating the reported
            // devices, not this list.
            vdisk.setIdentifier(diskIdentifier).setInstalledInVm(vm);
            vm.getVirtualDisks().add(vdisk);
        }

        // Capacity is converted from KB to bytes for pretty printing. extendedInfo is a one-level
        // reflection dump of the backing.
        alerter.l7info("vmware.services.discovery.found.disk",
                vdisk.getName(), valid, supportedState,
                RenderingUtils.prettyBytes(vdisk.getCapacityInKb() * 1024L), controllerName, extendedInfo == null ? Lang.get("common.na") : extendedInfo
        );
    }

    /**
     * Sets allocatedInKb from the first chain unit and adds the whole chain's size to
     * allocatedWithSnapshotsInKb, matching layout entries to disks by device key. Layout entries
     * with no matching record are skipped.
     */
    private void calculateAllocatedSize(List<com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk> disks, Set<Integer> rdmDisks, VirtualMachineFileLayoutEx layoutExt) {

        if (disks == null || disks.size() == 0) {
            return;
        }

        // map layout file keys to their sizes, then sum the file sizes of each disk's chain
        Map<Integer, com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk> diskKeyToDisk = new HashMap<>(disks.size());
        for (com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk vd : disks) {
            diskKeyToDisk.put(vd.getIdentifier(), vd);
        }
        // Sizes in bytes, keyed by file key. Disk units reference files only through these keys.
        Map<Integer, Long> fileKeyToSize = new HashMap<>(20);
        for (VirtualMachineFileLayoutExFileInfo fi : layoutExt.getFile()) {
            fileKeyToSize.put(fi.getKey(), fi.getSize());
        }
        for (VirtualMachineFileLayoutExDiskLayout layout : layoutExt.getDisk()) {
            com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk vd = diskKeyToDisk.get(layout.getKey());
            if (vd == null) {
                continue;
            }

            VirtualMachineFileLayoutExDiskUnit[] chain = layout.getChain();
            if (chain != null) {

                // Example: unit 0 has file keys [1,2] of 1,024 and 10,485,760 bytes, and unit 1
                // has [3,4] of 1,024 and 2,097,152 bytes. allocatedInKb becomes 10,486,784 / 1024
                // = 10,241, and allocatedWithSnapshotsInKb grows by 12,584,960 / 1024 = 12,290.
                if (chain.length>0) {

                    // allocated size comes from the files of the first chain unit only
                    if (chain[0].getFileKey().length>=2) {
                        // With two or more file keys, only the first two are summed; further keys
                        // in the first unit are ignored here. Integer division truncates to whole
                        // KB.
                        Long size1 = fileKeyToSize.get(chain[0].getFileKey()[0]);
                        Long size2 = fileKeyToSize.get(chain[0].getFileKey()[1]);
                        vd.setAllocatedInKb((size1 + size2) / 1024);
                    } else {
                        Long size1 = fileKeyToSize.get(chain[0].getFileKey()[0]);
                        vd.setAllocatedInKb(size1 / 1024);
                    }

                }

                // The total covers every file of every unit, including the first, and is divided
                // only once at the end, so truncation loses under 1 KB overall. File keys absent
                // from the size map count as zero here.
                Long allocated = 0L;
                for (VirtualMachineFileLayoutExDiskUnit du : chain) {
                    for (int fileKey : du.getFileKey()) {
                        Long size = fileKeyToSize.get(fileKey);
                        allocated += size != null ? size : 0L;
                    }
                }

                // Adds to the existing value, which discoverDisk reset to zero earlier in this
                // pass.
                vd.setAllocatedWithSnapshotsInKb(vd.getAllocatedWithSnapshotsInKb() + allocated/1024);
            }

            // Raw-mapping disks only get an extra log line; their sizes are computed like any
            // other disk's.
            if (rdmDisks.contains(vd.getIdentifier())) {
                alerter.l7info("vmware.services.discovery.vm.disk.rdm", vd.getAllocatedWithSnapshotsInKb(), vd.getAllocatedInKb(), vd.getCapacityInKb());
            }
        }
    }

    /**
     * Builds a Disk for one device, using its label as both name and identifier and the
     * datastore's inventory vid as storage. After a warning, it returns null when no datastore is
     * found or the backing is not flat, raw mapping, or sparse Ver1/Ver2. SeSparse and generic
     * file backings count as unknown here, unlike in discoverDisk. No stored record is changed,
     * and Throwables are wrapped.
     */
    public Disk getDiskInfo(Datacenter dc, VirtualDisk disk) throws VirtualDiskServiceException {

        try {

            VirtualDeviceBackingInfo backingInfo = disk.getBacking();
            String name = StringUtils.unescapeVmwareUrlChars(disk.getDeviceInfo().getLabel());
            String dsMor;
            if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {
                VirtualDiskFlatVer2BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo)backingInfo);
                ManagedObjectReference ds = bi.getDatastore();
                if (ds == null && bi.getParent() != null) {
                    ds = bi.getParent().getDatastore();
                }
                if (ds == null) {
                    alerter.l7warn("vmware.services.discovery.vm.disk.no.ds", name);
                    return null;
                }
                dsMor = ds.getVal();

            } else if (backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                VirtualDiskRawDiskMappingVer1BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo)backingInfo);
                ManagedObjectReference ds = bi.getDatastore();
                if (ds == null) {
                    alerter.l7warn("vmware.services.discovery.vm.disk.no.ds", name);
                    return null;
                }
                dsMor = ds.getVal();
            } else if (backingInfo instanceof VirtualDiskSparseVer1BackingInfo || backingInfo instanceof VirtualDiskSparseVer2BackingInfo) {
                // The conditional cast only picks the static type. findSourceBi then walks the
                // parent chain of whichever sparse format the backing is.
                VirtualDeviceFileBackingInfo bi = findSourceBi(backingInfo instanceof VirtualDiskSparseVer1BackingInfo ? (VirtualDiskSparseVer1BackingInfo)backingInfo : (VirtualDiskSparseVer2BackingInfo)backingInfo);
                ManagedObjectReference ds = bi.getDatastore();
                if (ds == null) {
                    alerter.l7warn("vmware.services.discovery.vm.disk.no.ds", name);
                    return null;
                }
                dsMor = ds.getVal();
            } else {
                alerter.l7warn("vmware.services.discovery.vm.disk.unknown", name, backingInfo.getClass().getName());
                return null;
            }

            // The same lookup as in discoverDisk, but a missing datastore yields null rather than
            // an exception.
            Datastore datastore = datastoreService.getByUuidAndDatacenter(dsMor, dc);
            if (datastore == null) {
                alerter.l7warn("vmware.services.discovery.vm.disk.no.ds2", name, dsMor);
                return null;
            }

            return new Disk().setName(name).setIdentifier(name).setCapacityInKb(disk.getCapacityInKB()).setStorageVid(InventoryTypeService.toVid(datastore));

        } catch (Throwable t) {
            throw new VirtualDiskServiceException(t);
        }
    }

    /**
     * Follows getParent() until it reaches a backing with no parent and returns that root; backing
     * types without a parent link are returned unchanged. Example: a flat backing whose parent P
     * has no parent returns P. Each parent getter returns the same backing class. The cast to T is
     * unchecked, so callers must assign the result to a type matching the class passed in.
     * Recursion depth equals the chain length.
     */
    private <T> T findSourceBi(VirtualDeviceFileBackingInfo bi) {

        if (bi instanceof VirtualDiskFlatVer2BackingInfo) {
            return (T)(((VirtualDiskFlatVer2BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskFlatVer2BackingInfo) bi).getParent()) : bi);
        } else if (bi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            return (T)(((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent()) : bi);
        } else if (bi instanceof VirtualDiskSparseVer1BackingInfo) {
            return (T)(((VirtualDiskSparseVer1BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskSparseVer1BackingInfo) bi).getParent()) : bi);
        } else if (bi instanceof VirtualDiskSparseVer2BackingInfo) {
            return (T)(((VirtualDiskSparseVer2BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskSparseVer2BackingInfo) bi).getParent()) : bi);
        } else if (bi instanceof VirtualDiskSeSparseBackingInfo) {
            return (T)(((VirtualDiskSeSparseBackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskSeSparseBackingInfo) bi).getParent()) : bi);
        }

        return (T)bi;
    }
}
