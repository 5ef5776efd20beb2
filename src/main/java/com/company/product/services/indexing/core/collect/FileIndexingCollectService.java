/*
 * Routes the prepare and cleanup calls to the Windows or the Linux collector, choosing by the
 * request's VM on each call. The two collectors are Spring beans that do the platform work; this
 * class only dispatches and keeps no state between calls.
 */
package com.company.product.services.indexing.core.collect;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Collects file indexes from virtual machines, through the service for the platform of the guest.
 */
@Service
public class FileIndexingCollectService {

    @Autowired
    private WindowsFileIndexingCollectService windowsFileIndexingCollectService;

    @Autowired
    private LinuxFileIndexingCollectService linuxFileIndexingCollectService;

    /**
     * Prepares the indexing of the virtual machine's file systems, the Windows or the Linux way
     * as its guest runs.
     */
    public PrepareResponse prepare(PrepareRequest request) throws Exception {
        // A request without a VM goes to the Linux collector, since isWindows is false for null.
        return isWindows(request.getVm())
                ? windowsFileIndexingCollectService.prepare(request)
                : linuxFileIndexingCollectService.prepare(request);
    }

    /**
     * Removes what the indexing left on the virtual machine.
     */
    public void cleanup(CleanupRequest request) {
        // Makes the same choice as prepare, so cleanup reaches the collector that prepared the VM
        // as long as its platform flag has not changed in between.
        if (isWindows(request.getVm())) {
            windowsFileIndexingCollectService.cleanup(request);
        } else {
            linuxFileIndexingCollectService.cleanup(request);
        }
    }

    private static boolean isWindows(VirtualMachine vm) {
        // A null VM counts as not Windows, which makes Linux the fallback for both calls.
        return vm != null && vm.isWindowsPlatform();
    }
}
