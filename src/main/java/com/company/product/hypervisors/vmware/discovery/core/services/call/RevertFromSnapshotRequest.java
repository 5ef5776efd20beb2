/*
 * Built with chained Lombok setters that return this. Each field may be left null, since nothing
 * here checks them before the request is used.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The VM with this managed object id is to be reverted to its snapshot of this name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RevertFromSnapshotRequest {

    private VmwareHostInfo hostInfo;

    private String vmMorId;

    private String snapshotName;

}
