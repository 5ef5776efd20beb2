/*
 * Emulates a virtual mount session for a recovery point with two fixed disks, keeping the whole
 * flow in memory. prepare records a target name per selected disk in the inherited prepared-target
 * list. mount copies prepared targets into the inherited mounted list, stamps each disk with its
 * target and registers the portal. open runs both in turn and then answers every mounted disk.
 * mount fails for a disk that prepare hasn't seen, so prepare must come first; close resets the
 * portal and the disks' mount ids after the parent's own close.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.GenericException;
import com.nakivo.nbr.controller.backup.virtualmount.VirtualMountSessionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Emulated virtual mount of the disks of a recovery point. It is a virtual mount session of the
 * plugin controller library, so the program can keep and restore its targets, but the disks are
 * prepared, mounted and opened here: each disk becomes an iSCSI target name on this session's
 * portal, and the state of the targets is what the session answers from.
 */
public class VirtualMountEmulatedSession extends VirtualMountSessionImpl {

    private static final String PORTAL = "127.0.0.1:3260";

    private final VirtualMountDisk[] disks;
    /**
     * Null until the first mount and again after close; this is the value getPortal returns.
     */
    private String portal;

    public VirtualMountEmulatedSession(ProductMetadataService pms) {
        super(null, null, null, null, null);
        // Each disk holds one partition spanning the whole disk: 64L << 30 and 128L << 30 are 64
        // and 128 GiB.
        this.disks = new VirtualMountDisk[]{
                disk("Hard disk 1", 64L << 30, partition("C:", "NTFS", 64L << 30)),
                disk("Hard disk 2", 128L << 30, partition("D:", "NTFS", 128L << 30))};
    }

    /**
     * Makes a target for each selected disk, or for every disk when none is selected.
     */
    @Override
    public VirtualMountOpenResult prepare(VirtualMountOpenRequest request) throws GenericException {
        List<VirtualMountDisk> selected = selected(request);
        for (VirtualMountDisk disk : selected) {
            String target = targetName(disk);
            // The contains check keeps repeated prepare calls from adding the same target twice.
            if (!getTargetsPrepared().contains(target)) {
                getTargetsPrepared().add(target);
            }
        }
        return new VirtualMountOpenResult(selected.toArray(new VirtualMountDisk[0]), null);
    }

    /**
     * Mounts the prepared targets on the portal; a disk must have been prepared first.
     */
    @Override
    public VirtualMountOpenResult mount(VirtualMountOpenRequest request) throws GenericException {
        List<VirtualMountDisk> selected = selected(request);
        for (VirtualMountDisk disk : selected) {
            String target = targetName(disk);
            if (!getTargetsPrepared().contains(target)) {
                // Fails at the first unprepared disk, after the disks earlier in the loop have
                // already been mounted and stamped.
                throw new GenericException("Disk " + disk.getName() + " is not prepared for mounting");
            }
            if (!getTargetsMounted().contains(target)) {
                getTargetsMounted().add(target);
            }
            // Stamped even when the target was already mounted, so the disk object carries its
            // target after a repeated mount.
            disk.setMountedDiskId(target);
        }
        // The portal is set even when the selection is empty and nothing was mounted.
        portal = PORTAL;
        if (!getPortals().contains(PORTAL)) {
            getPortals().add(PORTAL);
        }
        return new VirtualMountOpenResult(selected.toArray(new VirtualMountDisk[0]), null);
    }

    /**
     * Prepares and mounts the disks, then answers the mounted disks with their partitions, which
     * can then be browsed.
     */
    @Override
    public VirtualMountOpenResult open(VirtualMountOpenRequest request) throws GenericException {
        prepare(request);
        mount(request);
        // Collects from all disks rather than the selection, so disks mounted by earlier calls are
        // answered too.
        List<VirtualMountDisk> mounted = new ArrayList<>();
        for (VirtualMountDisk disk : disks) {
            if (getTargetsMounted().contains(targetName(disk))) {
                mounted.add(disk);
            }
        }
        // Reached only when the selection matched no disk and nothing was mounted earlier, because
        // a matched disk has just been prepared and mounted.
        if (mounted.isEmpty()) {
            throw new GenericException("No disk of recovery point " + getSavepointUuid() + " is mounted");
        }
        return new VirtualMountOpenResult(mounted.toArray(new VirtualMountDisk[0]), null);
    }

    @Override
    public String getPortal() {
        return portal;
    }

    @Override
    public void close() {
        // The parent closes first; the portal then goes back to null and the disks drop their
        // target ids.
        super.close();
        portal = null;
        for (VirtualMountDisk disk : disks) {
            disk.setMountedDiskId(null);
        }
    }

    private List<VirtualMountDisk> selected(VirtualMountOpenRequest request) {
        List<VirtualMountDisk> selected = new ArrayList<>();
        for (VirtualMountDisk disk : disks) {
            // A null or empty selection takes every disk; otherwise a disk matches by its disk id
            // or its UUID, and unknown ids simply select nothing.
            if (request.getSelectedDisks() == null || request.getSelectedDisks().isEmpty()
                    || request.getSelectedDisks().contains(disk.getDiskId()) || request.getSelectedDisks().contains(disk.getUuid())) {
                selected.add(disk);
            }
        }
        return selected;
    }

    private String targetName(VirtualMountDisk disk) {
        // Built from the disk id, not the UUID, so a disk selected by its UUID still gets the
        // target named after its disk id.
        return "iqn.2000-01.com.company.product:" + disk.getDiskId();
    }

    private static VirtualMountDisk disk(String name, long size, VirtualMountPartition... partitions) {
        // The UUID and the disk id are two separate random UUIDs.
        return new VirtualMountDisk().setUuid(UUID.randomUUID().toString()).setDiskId(UUID.randomUUID().toString()).setName(name)
                .setType(VirtualMountDisk.DISK_TYPE.PHY).setSize(size).setPartitions(partitions);
    }

    private static VirtualMountPartition partition(String name, String type, long size) {
        String uuid = UUID.randomUUID().toString();
        return new VirtualMountPartition().setUuid(uuid).setName(name).setType(type).setSize(size).setSupported(true)
                .setMountPath("/mnt/" + uuid).setVolumePath(name);
    }
}
