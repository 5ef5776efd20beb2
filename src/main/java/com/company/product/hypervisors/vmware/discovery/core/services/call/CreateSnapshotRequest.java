/*
 * Lombok generates getters and setters that return this, so a request is built in one chained
 * expression. Nothing is checked, so any field may stay null.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A snapshot to take of the VM with this managed object id, named and described as given.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateSnapshotRequest {

    private VmwareHostInfo hostInfo;

    private String vmMorId;

    private String snapshotName;

    private String snapshotDescription;
}
