/*
 * Carries a Hyper-V virtual machine, plus the discovery item and host it was found on, as an
 * asynchronous-capable request. The constructor sets the three references and there are no setters
 * for them. The replica flag is the one mutable field.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.request.AsyncSupportedRequest;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

public class AccountVirtualMachineRequest extends AsyncSupportedRequest {

    private Msvm_ComputerSystem vm;
    private HypervDiscoveryItem di;
    private HypervHost host;
    /**
     * The constructor does not set this, so it starts false until setReplica is called.
     */
    private boolean isReplica;

    public AccountVirtualMachineRequest(Msvm_ComputerSystem vm, HypervDiscoveryItem di, HypervHost host) {
        this.vm = vm;
        this.di = di;
        this.host = host;
    }

    public HypervHost getHost() {
        return host;
    }

    public Msvm_ComputerSystem getVm() {
        return vm;
    }

    public HypervDiscoveryItem getDi() {
        return di;
    }

    public boolean isReplica() {
        return isReplica;
    }

    public void setReplica(boolean replica) {
        isReplica = replica;
    }
}
