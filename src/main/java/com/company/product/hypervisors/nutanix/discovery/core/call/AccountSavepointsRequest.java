/*
 * Carries a VM, an array of snapshot uuids and an add date, with plain getters and no setters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import org.joda.time.DateTime;

/**
 * Savepoints, by the uuids of their snapshots, to record on a VM. Fields are set only in the
 * constructor.
 */
public class AccountSavepointsRequest extends AsyncSupportedRequest {

    private final VirtualMachine vm;
    /**
     * final fixes the array reference only; its elements can still be changed by whoever holds the
     * array.
     */
    private final String[] savepointUuids;
    private final DateTime savepointAddDate;

    public AccountSavepointsRequest(VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate) {
        this.vm = vm;
        this.savepointUuids = savepointUuids;
        this.savepointAddDate = savepointAddDate;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    /**
     * Returns the caller's array itself, not a copy, so element changes are seen by every holder
     * of the request.
     */
    public String[] getSavepointUuids() {
        return savepointUuids;
    }

    public DateTime getSavepointAddDate() {
        return savepointAddDate;
    }
}
