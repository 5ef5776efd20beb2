/*
 * Carries a VM, the uuids of its savepoints and an add date as one request extending
 * AsyncSupportedRequest; the constructor fills the three final fields and the getters hand them
 * back unchanged.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import org.joda.time.DateTime;

/**
 * Savepoints to account for a VM. Fields are set only in the constructor, so each instance keeps
 * the values it was built with.
 */
public class AccountSavepointsRequest extends AsyncSupportedRequest {

    private final VirtualMachine vm;

    private final String[] savepointUuids;

    private final DateTime savepointAddDate;

    public AccountSavepointsRequest(VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate) {
        this.vm = vm;
        // The array is stored as passed and the getter returns the same array.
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
}
