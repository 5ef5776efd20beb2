/*
 * Holds the four inputs for taking one snapshot of a VM. The setters return the request itself, so
 * a caller can fill every field in one chained expression before handing it on.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A snapshot to take of a vCenter VM of a vCloud Director: the vCenter to connect to, the VM's
 * managed object id, and the snapshot's name and description.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateSnapshotRequest {

    private VirtualCenterHostInfo hostInfo;

    private String vmMorId;

    private String snapshotName;

    private String snapshotDescription;
}
