/*
 * Parameters for creating a VM on a Nutanix cluster, set through Lombok's chained setters. Disk
 * and NIC entries are kept as the Swagger client's own create DTOs.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A VM to create on a Nutanix cluster: its name, sizing, storage container, disks and NICs.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateVirtualMachineRequest {

    private NutanixDiscoveryItem discoveryItem;

    private String name;

    private String description;

    private Long memoryInMb;

    private Integer numVirtualCpu;

    private Integer numCoresPerVirtualCpu;

    private String storageContainerUuid;

    /**
     * Kept as Swagger DTOs; this class does no conversion on them.
     */
    private List<CreateDtoUhuraVMDiskDTO> disks;

    private List<CreateDtoAcropolisVMNicSpecDTO> nics;
}
