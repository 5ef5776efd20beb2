/*
 * Checks that a VM whose extended file layout has no snapshot entries gives no referenced snapshot
 * disk file keys.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.snapshot;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.mo.VirtualMachine;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SnapshotServiceTest {

    @Test
    void aVmWithoutSnapshotsReferencesNoSnapshotDiskFiles() throws Exception {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("VirtualMachine");
        mor.setVal("vm-1");
        // Overriding getLayoutEx lets the test run without a server connection; the empty layout
        // carries no disk or snapshot entries.
        VirtualMachine vm = new VirtualMachine(null, mor) {
            @Override
            public VirtualMachineFileLayoutEx getLayoutEx() {
                return new VirtualMachineFileLayoutEx();
            }
        };

        // The service reads the layout from the VM and finds no keys to return.
        assertTrue(new SnapshotService().getReferencedDiskFileKeys(vm).isEmpty());
    }
}
