/*
 * Turns the disk devices vCenter reports for one VM into the VM's stored disk records and rates
 * whether those disks let the VM be protected. update drives the steps. It indexes the stored
 * disks by device key and passes each device to discoverDisk with one shared timestamp. It then
 * drops stored disks not stamped with that timestamp, fills allocated sizes from the file layout,
 * and rates the VM through collectSupportedState. That rating reads the allocated sizes, so the
 * order of these steps matters. discoverDisk classifies each backing, finds or stores its
 * datastore, and gives every disk its own supported state.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.UpdateVmDisksResponse;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.UpdateVmDisksResponse.VM_DISKS_WARNING;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualDiskServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualController;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The virtual disks of vCloud VMs, as their vCenter reports them: which disks a VM has, where they
 * live, how much they hold, and whether the VM can be protected through them.
 */
@Service
public class VirtualDiskService {

    /**
     * The disk modes treated as independent, compared exactly and case-sensitively by
     * isIndependent.
     */
    private static final String INDEPENDENT_PERSISTENT = "independent_persistent";
    private static final String INDEPENDENT_NONPERSISTENT = "independent_nonpersistent";
    /**
     * Compared ignoring case against the datastore's type.
     */
    private static final String PMEM = "PMEM";
    /**
     * Two binary terabytes in bytes: 2 × 1024⁴ = 2,199,023,255,552.
     */
    private static final long TWO_TB = 2L * 1024 * 1024 * 1024 * 1024;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private DatastoreService datastoreService;

    /**
     * Reconciles the VM's stored disks with the disk devices vCenter reports: found disks are
     * created or updated, the others removed, their allocated sizes computed, and the VM's
     * support state returned.
     */
    public UpdateVmDisksResponse update(VirtualCenter vc, VirtualMachine vm, VirtualMachineFileLayoutEx layout,
                                       List<VirtualDisk> disks, Map<Integer, VirtualController> controllers) throws VirtualDiskServiceException {
        try {
            // Keys are device keys. If two stored disks share an identifier, only the later one is
            // reachable here.
            Map<Integer, com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> existingDisks = new HashMap<>(5);
            for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk : vm.getVirtualDisks()) {
                existingDisks.put(disk.getIdentifier(), disk);
            }

            // The removal step below depends on each refreshed disk holding exactly this value.
            DateTime timestamp = DatetimeUtils.getCurrentDatetime();
            for (VirtualDisk device : disks) {
                // discoverDisk appends new disks to the VM's list but not to existingDisks.
                discoverDisk(existingDisks, vm, vc, device, controllers, timestamp);
            }

            // a disk not stamped in this pass was not reported
            for (Iterator<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> iterator = vm.getVirtualDisks().iterator(); iterator.hasNext(); ) {
                com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk = iterator.next();
                // Besides disks gone from vCenter, this also removes stored disks whose device
                // discoverDisk skipped, such as one with no datastore or an unknown backing,
                // because their stamp was not refreshed.
                if (!timestamp.equals(disk.getUpdated())) {
                    alerter.l7info("vcloud.services.discovery.removing.disk", disk.getName(), disk.getFileName());
                    // Removing through the iterator is what allows deleting while walking the VM's
                    // own list.
                    iterator.remove();
                }
            }

            // Runs after removal so only current disks are sized. discoverDisk zeroed their sizes,
            // and this fills them.
            calculateAllocatedSize(vm.getVirtualDisks(), layout);

            // With no host, or no host version, the version is null and the size check in
            // collectSupportedState is skipped.
            String esxVersion = vm.getHost() == null ? null : vm.getHost().getVersion();
            Pair<VM_DISKS_NOT_SUPPORTED, VM_DISKS_WARNING> supportedInfo = collectSupportedState(vm.getVirtualDisks(), esxVersion);
            return new UpdateVmDisksResponse(supportedInfo.getOne(), supportedInfo.getTwo());
        } catch (Throwable t) {
            throw new VirtualDiskServiceException(t);
        }
    }

    /**
     * Fills the allocated sizes of the disks from the VM's file layout: the files of the disk's
     * own chain unit, and all files of its chain with snapshots. Without a layout each disk counts
     * as fully allocated.
     */
    public void calculateAllocatedSize(List<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> disks,
                                       VirtualMachineFileLayoutEx layout) {
        if (disks == null || disks.isEmpty()) {
            return;
        }
        // Without a layout, or without its file or disk arrays, both sizes equal the capacity, so
        // each disk counts as fully allocated.
        if (layout == null || layout.getFile() == null || layout.getDisk() == null) {
            for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk : disks) {
                disk.setAllocatedInKb(disk.getCapacityInKb());
                disk.setAllocatedWithSnapshotsInKb(disk.getCapacityInKb());
            }
            return;
        }

        // Disk identifiers are device keys, which is what the layout's disk entries are keyed by.
        Map<Integer, com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> diskByKey = new HashMap<>(disks.size());
        for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk : disks) {
            diskByKey.put(disk.getIdentifier(), disk);
        }
        // Maps each file key to its size in bytes.
        Map<Integer, Long> fileSizes = new HashMap<>(20);
        for (VirtualMachineFileLayoutExFileInfo file : layout.getFile()) {
            fileSizes.put(file.getKey(), file.getSize());
        }
        for (VirtualMachineFileLayoutExDiskLayout diskLayout : layout.getDisk()) {
            com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk = diskByKey.get(diskLayout.getKey());
            VirtualMachineFileLayoutExDiskUnit[] chain = diskLayout.getChain();
            // A disk with no layout entry, or with no chain, keeps its earlier values, such as the
            // zeros set by discoverDisk.
            if (disk == null || chain == null) {
                continue;
            }
            long allocated = 0L;
            // Only the first unit of the chain counts toward allocated.
            if (chain.length > 0 && chain[0].getFileKey() != null) {
                for (int fileKey : chain[0].getFileKey()) {
                    allocated += size(fileSizes, fileKey);
                }
            }
            long withSnapshots = 0L;
            // Every unit counts here, including the first, so the size with snapshots is never
            // below allocated. With files of 4096 and 1024 bytes in the first unit and 2048 in the
            // second, allocated is 5120 and with snapshots 7168.
            for (VirtualMachineFileLayoutExDiskUnit unit : chain) {
                if (unit.getFileKey() != null) {
                    for (int fileKey : unit.getFileKey()) {
                        withSnapshots += size(fileSizes, fileKey);
                    }
                }
            }
            // Integer division drops the remainder: 5120 bytes gives 5 KB, and 1536 bytes gives 1
            // KB.
            disk.setAllocatedInKb(allocated / 1024);
            disk.setAllocatedWithSnapshotsInKb(withSnapshots / 1024);
        }
    }

    private static long size(Map<Integer, Long> fileSizes, int fileKey) {
        Long size = fileSizes.get(fileKey);
        // A file key missing from the layout's file list counts as zero bytes.
        return size == null ? 0L : size;
    }

    /**
     * A VM is not supported when one of its disks lives on PMEM, or when all of them are
     * independent or physical RDM disks, or all too large for a host older than 5.5; only some of
     * them being so gives a warning.
     */
    private Pair<VM_DISKS_NOT_SUPPORTED, VM_DISKS_WARNING> collectSupportedState(
            List<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> disks, String esxVersion) {
        VM_DISKS_NOT_SUPPORTED notSupported = VM_DISKS_NOT_SUPPORTED.SUPPORTED;
        VM_DISKS_WARNING warning = VM_DISKS_WARNING.NO_WARNING;
        boolean hasPmemDisk = false;
        int rdmCount = 0;
        for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk : disks) {
            switch (disk.getSupportedState()) {
                case INDEPENDENT:
                case PHYSICAL:
                    rdmCount++;
                    break;
                case ON_PMEM_DATASTORE:
                    hasPmemDisk = true;
                    break;
                default:
                    break;
            }
        }
        // A PMEM disk decides the result on its own, whatever the RDM count is.
        if (hasPmemDisk) {
            notSupported = VM_DISKS_NOT_SUPPORTED.ONE_DISK_AT_PMEM_DATASTORE;
        } else if (rdmCount > 0) {
            // When every disk is independent or physical RDM, the VM is not supported; when only
            // some are, it gets a warning. For 3 disks with 1 independent, the result is SUPPORTED
            // with a warning; with 3 of 3, it is not supported. An empty list changes nothing.
            if (rdmCount == disks.size()) {
                notSupported = VM_DISKS_NOT_SUPPORTED.ALL_INDEPENDENT_OR_RDM_PHYSICAL;
            } else {
                warning = VM_DISKS_WARNING.INDEPENDENT_OR_RDM_PHYSICAL;
            }
        }
        // The size check runs only while the VM is still supported and the host version compares
        // below "5.5", for example "5.1". A size warning set here replaces an RDM warning set
        // above.
        if (notSupported == VM_DISKS_NOT_SUPPORTED.SUPPORTED && esxVersion != null && VersionComparator.compare(esxVersion, "5.5") < 0) {
            int tooLarge = 0;
            for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk : disks) {
                // Uses the allocated size, not the capacity. The test holds once allocated reaches
                // 2,147,483,647 KB, since (2,147,483,647 + 1) × 1024 equals TWO_TB.
                if ((disk.getAllocatedInKb() + 1) * 1024 >= TWO_TB) {
                    tooLarge++;
                }
            }
            if (tooLarge > 0) {
                // Too large on every disk means not supported; on only some, a warning.
                if (tooLarge == disks.size()) {
                    notSupported = VM_DISKS_NOT_SUPPORTED.ALL_TOO_LARGE_AND_LOW_HOST_VERSION;
                } else {
                    warning = VM_DISKS_WARNING.TOO_LARGE_AND_LOW_HOST_VERSION;
                }
            }
        }
        return new ImmutablePair<>(notSupported, warning);
    }

    /**
     * Builds or refreshes the stored disk of one disk device. A disk without a known datastore or
     * with an unknown backing is left out.
     */
    private void discoverDisk(Map<Integer, com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> existingDisks,
                              VirtualMachine vm, VirtualCenter vc, VirtualDisk device, Map<Integer, VirtualController> controllers,
                              DateTime timestamp) throws Exception {
        String name = StringUtils.unescapeVmwareUrlChars(device.getDeviceInfo().getLabel());
        VirtualDeviceBackingInfo backing = device.getBacking();
        com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE type;
        com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.SUPPORTED_STATE supportedState =
                com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.SUPPORTED_STATE.SUPPORTED;
        String diskMode = null;

        // A backing without a file, or a null one, is logged and skipped. No record is refreshed,
        // so update later drops any stored disk with this key.
        if (!(backing instanceof VirtualDeviceFileBackingInfo)) {
            alerter.l7warn("vcloud.services.discovery.vm.disk.unknown", name, backing == null ? null : backing.getClass().getName());
            return;
        }
        // The datastore and file name come from the root of the parent chain, while the type and
        // disk mode below come from the device's own backing.
        VirtualDeviceFileBackingInfo fileBacking = findSourceBi((VirtualDeviceFileBackingInfo) backing);
        if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
            type = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.FLAT;
            diskMode = ((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode();
        } else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            type = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.RAW;
            VirtualDiskRawDiskMappingVer1BackingInfo rdm = (VirtualDiskRawDiskMappingVer1BackingInfo) backing;
            String compatibility = rdm.getCompatibilityMode();
            // A physical RDM is marked PHYSICAL only when its disk mode is also independent.
            // diskMode stays null for RDM, so the independent check below never overrides this.
            if (("physical".equals(compatibility) || "physicalMode".equals(compatibility)) && isIndependent(rdm.getDiskMode())) {
                supportedState = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.SUPPORTED_STATE.PHYSICAL;
            }
        } else if (backing instanceof VirtualDiskSparseVer1BackingInfo) {
            type = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.SPARSE;
            diskMode = ((VirtualDiskSparseVer1BackingInfo) backing).getDiskMode();
        } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
            type = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.SPARSE;
            diskMode = ((VirtualDiskSparseVer2BackingInfo) backing).getDiskMode();
        } else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
            type = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.SPARSE;
            diskMode = ((VirtualDiskSeSparseBackingInfo) backing).getDiskMode();
        } else {
            // Any other file backing is taken as PMEM for now. It is kept only if its datastore
            // turns out to be PMEM; otherwise it is skipped below.
            type = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.PMEM;
            supportedState = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.SUPPORTED_STATE.ON_PMEM_DATASTORE;
        }
        // Independent mode replaces SUPPORTED for flat and sparse disks. A PMEM datastore found
        // later still replaces it.
        if (isIndependent(diskMode)) {
            supportedState = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.SUPPORTED_STATE.INDEPENDENT;
        }

        ManagedObjectReference dsMor = fileBacking.getDatastore();
        if (dsMor == null) {
            alerter.l7warn("vcloud.services.discovery.vm.disk.no.ds", name);
            return;
        }
        // The datastore is looked up by its managed object id within this vCenter. If it is not
        // found, it is stored on demand through DatastoreService.
        Datastore datastore = gr.getSingleByAttribute(Datastore.class, null, Datastore.COLUMN_MOR_ID, dsMor.getVal(),
                Datastore.COLUMN_VIRTUAL_CENTER, vc);
        if (datastore == null) {
            datastore = datastoreService.store(dsMor.getVal(), vc);
        }
        // A PMEM datastore marks the disk ON_PMEM_DATASTORE whatever its backing or mode.
        if (PMEM.equalsIgnoreCase(datastore.getType())) {
            supportedState = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.SUPPORTED_STATE.ON_PMEM_DATASTORE;
        } else if (type == com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.PMEM) {
            alerter.l7warn("vcloud.services.discovery.vm.disk.unknown", name, backing.getClass().getName());
            return;
        }

        // The device key is what ties a disk to its stored record across passes.
        Integer identifier = device.getKey();
        com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk = existingDisks.get(identifier);
        if (disk == null) {
            disk = new com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk()
                    .setIdentifier(identifier)
                    .setInstalledInVm(vm);
            // Adding the new disk to the VM's list puts it under the removal check, which it
            // passes because it is stamped below.
            vm.getVirtualDisks().add(disk);
        }
        // The controller name is null when the device has no controller key, or the key is not in
        // the map, or the controller has no device info.
        VirtualController controller = device.getControllerKey() == null ? null : controllers.get(device.getControllerKey());
        String controllerName = controller == null || controller.getDeviceInfo() == null ? null : controller.getDeviceInfo().getLabel();
        disk.setName(name)
                .setCapacityInKb(device.getCapacityInKB())
                .setAllocatedInKb(0L)
                .setAllocatedWithSnapshotsInKb(0L)
                .setFileName(fileBacking.getFileName())
                .setType(type)
                .setControllerName(controllerName)
                .setDatastore(datastore)
                .setValid(supportedState == com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.SUPPORTED_STATE.SUPPORTED)
                .setSupportedState(supportedState)
                .setUpdated(timestamp);
        alerter.l7info("vcloud.services.discovery.found.disk", disk.getName(), disk.getValid(), supportedState, controllerName);
    }

    private static boolean isIndependent(String diskMode) {
        return INDEPENDENT_PERSISTENT.equals(diskMode) || INDEPENDENT_NONPERSISTENT.equals(diskMode);
    }

    /**
     * The backing at the root of the disk's parent chain, where its datastore and file are.
     */
    private static VirtualDeviceFileBackingInfo findSourceBi(VirtualDeviceFileBackingInfo bi) {
        // A backing of any other type has no parent read and is returned as the root.
        VirtualDeviceFileBackingInfo parent = null;
        if (bi instanceof VirtualDiskFlatVer2BackingInfo) {
            parent = ((VirtualDiskFlatVer2BackingInfo) bi).getParent();
        } else if (bi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            parent = ((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent();
        } else if (bi instanceof VirtualDiskSparseVer1BackingInfo) {
            parent = ((VirtualDiskSparseVer1BackingInfo) bi).getParent();
        } else if (bi instanceof VirtualDiskSparseVer2BackingInfo) {
            parent = ((VirtualDiskSparseVer2BackingInfo) bi).getParent();
        } else if (bi instanceof VirtualDiskSeSparseBackingInfo) {
            parent = ((VirtualDiskSeSparseBackingInfo) bi).getParent();
        }
        // The recursion follows getParent links until one is null, so its depth equals the length
        // of the parent chain.
        return parent == null ? bi : findSourceBi(parent);
    }
}
