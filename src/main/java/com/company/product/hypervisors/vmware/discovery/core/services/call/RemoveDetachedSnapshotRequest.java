/*
 * Chained Lombok setters fill the request one field at a time. No field is required or validated,
 * and the object can still be changed after it is handed on.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The snapshot of this name is to be removed from the VM with this managed object id, which
 * need not be in the inventory any more.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveDetachedSnapshotRequest {

    private VmwareHostInfo hostInfo;

    private String vmMorId;

    private String snapshotName;

}
