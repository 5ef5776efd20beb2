/*
 * Holds the VM configuration returned for a creation request, set and read through Lombok's
 * chained accessors.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The VM a creation request made, as the cluster reports it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateVirtualMachineResponse {

    private GetDtoUhuraVmConfigDTO vm;
}
