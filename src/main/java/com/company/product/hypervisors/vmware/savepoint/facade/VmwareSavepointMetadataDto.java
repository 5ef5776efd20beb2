/*
 * Carries to the API the same five values as VmwareSavepointMetadata;
 * VmwareSavepointFacadeIntegration fills it field by field.
 */
package com.company.product.hypervisors.vmware.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The metadata of a VMware savepoint: where its VM was in today's inventory, by vid.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VmwareSavepointMetadataDto extends SavepointMetadataDto {

    /**
     * Vid of the host or resource pool the VM was under; null when nothing matches anymore.
     */
    private String luVid;

    /**
     * Vid of the VM folder; null when nothing matches anymore.
     */
    private String folderVid;

    /**
     * Vid of the datastore holding the VM configuration; null when nothing matches anymore.
     */
    private String configurationDatastoreVid;

    /**
     * The datastore vid of each disk, by disk key of the savepoint.
     */
    private Map<String, String> diskMap;

    /**
     * The network vid of each NIC, by NIC key of the savepoint.
     */
    private Map<String, String> nicMap;
}
