package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.libs.nutanix.service.NutanixService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import org.joda.time.DateTime;

/**
 * Fields are set only in the constructor and have no setters, so each instance keeps the values it
 * was built with.
 */
public class AccountSavepointsRequest extends AsyncSupportedRequest {
    private VirtualMachine vm;
    private String[] savepointUuids;
    private DateTime savepointAddDate;
    private NutanixService nutanixService;

    public AccountSavepointsRequest(NutanixService nutanixService, VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate) {
        this.nutanixService = nutanixService;
        this.vm = vm;
        // The array is stored as passed and the getter returns the same array, so later changes by
        // the caller show through.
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

    public NutanixService getNutanixService() {
        return nutanixService;
    }
}
