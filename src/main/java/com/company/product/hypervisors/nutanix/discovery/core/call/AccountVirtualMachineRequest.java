package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.libs.nutanix.model.VirtualMachineConfig;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class AccountVirtualMachineRequest extends AsyncSupportedRequest {
    private VirtualMachineConfig vm;
    private NutanixHost host;
    private NutanixDiscoveryItem di;
    /**
     * The three-argument constructor never sets this, so it stays false unless the chained setter
     * is called.
     */
    private boolean isReplica;

    public AccountVirtualMachineRequest(VirtualMachineConfig vm, NutanixHost host, NutanixDiscoveryItem di) {
        this.vm = vm;
        this.host = host;
        this.di = di;
    }
}
