/*
 * Carries the inputs for accounting savepoints of one virtual machine: the Proxmox service to use,
 * the machine, the savepoint identifiers and an add date. All four values are fixed by the
 * constructor, and the class exposes only getters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import org.joda.time.DateTime;

public class AccountSavepointsRequest extends AsyncSupportedRequest {
    private VirtualMachine vm;
    private String[] savepointUuids;
    private DateTime savepointAddDate;
    private ProxmoxService proxmoxService;

    public AccountSavepointsRequest(ProxmoxService proxmoxService, VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate) {
        this.proxmoxService = proxmoxService;
        this.vm = vm;
        // The array reference is stored without copying, so later changes the caller makes to its
        // elements are visible through getSavepointUuids().
        this.savepointUuids = savepointUuids;
        this.savepointAddDate = savepointAddDate;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public String[] getSavepointUuids() {
        return savepointUuids;
    }

    public DateTime getSavepointAddDate() {
        return savepointAddDate;
    }

    public ProxmoxService getProxmoxService() {
        return proxmoxService;
    }
}
