/*
 * Holds the VMware part of savepoint metadata as plain chained properties, reporting VMware as its
 * hypervisor type so generic savepoint code can pick the VMware handling.
 */
package com.company.product.hypervisors.vmware.savepoint.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where the VM of a VMware savepoint was, in today's inventory: the host or resource pool, the
 * VM folder and the datastore of its configuration, and the datastore of each disk and network
 * of each NIC, by disk and NIC key of the savepoint. A vid is null when nothing matches anymore.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VmwareSavepointMetadata implements SavepointMetadata {

    private String luVid;

    private String folderVid;

    private String configurationDatastoreVid;

    /**
     * The maps themselves may be null. The facade passes them on to the DTO as the same instances,
     * not as copies.
     */
    private Map<String, String> diskMap;

    private Map<String, String> nicMap;

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }
}
