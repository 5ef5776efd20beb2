/*
 * Carries the inputs for removing savepoints of one Nutanix virtual machine: the VM, the
 * savepoints to remove and a stop listener. Each setter returns this, so a request can be built
 * with chained calls.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

/**
 * All fields start null, and nothing here checks that they are set before a caller reads them.
 */
public class RemoveRequest {
    private VirtualMachine vm;
    private List<Savepoint> savepoints;
    private StopListener stopListener;

    public VirtualMachine getVm() {
        return vm;
    }

    public RemoveRequest setVm(VirtualMachine vm) {
        this.vm = vm;
        return this;
    }

    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public RemoveRequest setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
        return this;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public RemoveRequest setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }
}
