/*
 * Lombok bean pairing a swagger VM configuration DTO with its NutanixDiscoveryItem. The setters
 * are chained and return this, and for the boolean isReplica Lombok names the accessors
 * isReplica() and setReplica(boolean).
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A VM Prism reported, to be recorded under the discovery item, e.g. one a job just created.
 */
@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class AccountVirtualMachineRequest extends AsyncSupportedRequest {

    private GetDtoUhuraVmConfigDTO vm;

    private NutanixDiscoveryItem di;

    /**
     * Stays false unless the chained setter is called.
     */
    private boolean isReplica;

    /**
     * Stores both references as given; either can still be replaced by its setter.
     */
    public AccountVirtualMachineRequest(GetDtoUhuraVmConfigDTO vm, NutanixDiscoveryItem di) {
        this.vm = vm;
        this.di = di;
    }
}
