/*
 * Carries to the recording step the VM, the uuids of the savepoints taken on it and an optional
 * add date. All three fields are final and have getters only, and getSavepointUuids returns the
 * held array, not a copy.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import org.joda.time.DateTime;

/**
 * The savepoints (snapshots) with these uuids were made on the VM and are to be recorded. The
 * add date, when given, is the time they are recorded with.
 */
public class AccountSavepointsRequest extends AsyncSupportedRequest {

    private final VirtualMachine vm;
    private final String[] savepointUuids;
    private final DateTime savepointAddDate;

    public AccountSavepointsRequest(VirtualMachine vm, String[] savepointUuids) {
        // Delegates with a null add date, so a request built this way gives getSavepointAddDate
        // null.
        this(vm, savepointUuids, null);
    }

    public AccountSavepointsRequest(VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate) {
        this.vm = vm;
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
