/*
 * Reattaches the machine and then its discovery item, takes the lock, runs
 * physicalMachineService.discover, and releases the lock in finally on every path.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;

import org.springframework.stereotype.Component;

/**
 * Re-reads the hardware of one physical machine (disks, volumes, CPUs, NICs) from its host, under
 * the exclusive refresh lock of its discovery item.
 */
@Component("PhysicalRefreshPhysicalMachineOperation")
public class RefreshPhysicalMachineOperation extends AbstractPhysicalDiscoveryOperation {

    public void run(RefreshPhysicalMachineRequest request) throws PhysicalDiscoveryServiceException {
        // This stays null until the lock is taken, so if reattaching fails first, finally passes
        // null to lockService.unlock.
        LockResult lock = null;
        try {
            // The machine is reattached through gr before its discovery item is read from it.
            PhysicalMachine pm = gr.reattach(request.getPhysicalMachine());
            PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
            // The lock is held on the discovery item, not on the machine, for the whole discover
            // call.
            lock = lockExclusively(di, LockOwner.create(Lang.get("physical.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            physicalMachineService.discover(new DiscoverPhysicalMachineRequest(pm));
        } catch (PhysicalDiscoveryServiceException e) {
            // An exception that already has the declared type is rethrown as is, instead of being
            // wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            // Unlocking in finally releases the lock whether discover succeeds or throws.
            lockService.unlock(lock);
        }
    }
}
