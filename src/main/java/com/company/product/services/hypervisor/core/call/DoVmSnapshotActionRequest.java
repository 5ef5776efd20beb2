package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A snapshot action on a virtual machine: create one, or revert to, destroy or forget the given one.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class DoVmSnapshotActionRequest {

    public enum SNAPSHOT_ACTION {
        CREATE,
        REVERT,
        DESTROY,
        REPORT_VOLATILE_OBJECT_REMOVAL
    }

    private SNAPSHOT_ACTION action;
    private VirtualMachine virtualMachine;
    private String snapshotId;
}
