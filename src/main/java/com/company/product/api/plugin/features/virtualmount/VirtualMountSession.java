/*
 * Defines the life of one iSCSI exposure of a savepoint from a source transporter to a destination
 * host. Callers run prepare and then mount, or open alone, and finish with close. Each call takes
 * a VirtualMountOpenRequest and answers with a VirtualMountOpenResult that lists the disks and any
 * databases found. The repository, backup and savepoint identify the data. The portal and target
 * lists record what was created, so it can be torn down.
 */
package com.company.product.api.plugin.features.virtualmount;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.misc.GenericException;

import java.util.List;

/**
 * Exposes the disks of a savepoint to a recovery target (the destination) over iSCSI: prepare
 * publishes them, mount attaches the chosen disks on the destination, and open does both and
 * reads what they hold. The session keeps the portals and targets it created so that a later
 * session can remove them.
 */
public interface VirtualMountSession {

    VirtualMountOpenResult prepare(VirtualMountOpenRequest request) throws GenericException;

    /**
     * The request's selectedDisks tells which of the prepared disks to attach.
     */
    VirtualMountOpenResult mount(VirtualMountOpenRequest request) throws GenericException;

    VirtualMountOpenResult open(VirtualMountOpenRequest request) throws GenericException;

    /**
     * Unmounts the disks and removes the targets the session created.
     */
    void close();

    PluginBackupRepository getRepository();

    String getBackupUuid();

    String getSavepointUuid();

    TransporterHostInfo getSource();

    TransporterHostInfo getDestination();

    void setDestination(TransporterHostInfo destination);

    /**
     * getPortal gives one portal address, while getPortals gives every portal the session has
     * recorded.
     */
    String getPortal();

    List<String> getPortals();

    /**
     * Published targets and attached targets are kept in separate lists, so undoing a mount and
     * undoing a prepare can be done apart.
     */
    List<String> getTargetsPrepared();

    List<String> getTargetsMounted();
}
