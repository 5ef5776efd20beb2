/*
 * Mutable request with chained setters. The constructor sets action, machine and snapshot id; a
 * description is added afterwards with setSnapshotDescription.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A snapshot action on a virtual machine: create one (with the given id as its name and the
 * description), or revert to, destroy or forget the given one; or record the given snapshot as a
 * volatile object, to be removed if the product stops before it does.
 */
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class DoVmSnapshotActionRequest {

    public enum SNAPSHOT_ACTION {
        CREATE,
        REVERT,
        DESTROY,
        CREATE_VOLATILE_OBJECT,
        REPORT_VOLATILE_OBJECT_REMOVAL
    }

    private SNAPSHOT_ACTION action;
    private VirtualMachine virtualMachine;
    private String snapshotId;
    private String snapshotDescription;

    /**
     * snapshotDescription stays null after this constructor.
     */
    public DoVmSnapshotActionRequest(SNAPSHOT_ACTION action, VirtualMachine virtualMachine, String snapshotId) {
        this.action = action;
        this.virtualMachine = virtualMachine;
        this.snapshotId = snapshotId;
    }
}
