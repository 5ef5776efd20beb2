/*
 * Exclusive lock on a replica virtual machine, built on AbstractExclusiveLock, with an identifier
 * derived from the replica. createLock computes that identifier and passes the lock service,
 * reason and owner on to the constructor.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

public class ReplicaExclusiveLock extends AbstractExclusiveLock {


    public static ReplicaExclusiveLock createLock(LockService lockService, VirtualMachine replica,
                                                  LockingConstants.LOCK_REASON lockReason, LockOwner lockOwner) {
        // The caller chooses the owner here, unlike TransporterExclusiveLock.createLock.
        return new ReplicaExclusiveLock(lockService, lockReason, lockOwner, getLockIdentifier(replica));
    }

    public ReplicaExclusiveLock(LockService lockService, LockingConstants.LOCK_REASON lockReason, LockOwner lockOwner,
                                String lockIdentifier) {
        super(lockService, lockReason, lockOwner, lockIdentifier);
    }

    private static String getLockIdentifier(VirtualMachine replica) {
        // The identifier is a fixed prefix plus the replica's id from InventoryTypeService.toVid,
        // so it depends only on that vid.
        return "REPLICA_EXCLUSIVE_LOCK_" + InventoryTypeService.toVid(replica);
    }

}
