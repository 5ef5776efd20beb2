/*
 * Holds the inputs for a revert: the vCenter connection details, the VM's managed object id and
 * the snapshot name. The setters return the request, so it can be built in one expression.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The snapshot, by name, a vCenter VM of a vCloud Director is reverted to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RevertFromSnapshotRequest {

    private VirtualCenterHostInfo hostInfo;

    private String vmMorId;

    private String snapshotName;
}
