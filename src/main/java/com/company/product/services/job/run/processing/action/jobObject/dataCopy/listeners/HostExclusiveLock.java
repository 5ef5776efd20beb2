/*
 * Exclusive lock keyed on a virtual host. createLock derives the identifier from the host's vid
 * and builds the owner from the text for the key common.host.lock.plugin.api, so every lock made
 * for hosts with the same vid contends on one identifier.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockOwner;

public class HostExclusiveLock extends AbstractExclusiveLock {

    public static HostExclusiveLock createLock(LockService lockService, VirtualHost host, LOCK_REASON lockReason) {
        return new HostExclusiveLock(lockService, lockReason, LockOwner.create(Lang.get("common.host.lock.plugin.api")), getLockIdentifier(host));
    }

    public HostExclusiveLock(LockService lockService, LOCK_REASON lockReason, LockOwner lockOwner, String lockIdentifier) {
        super(lockService, lockReason, lockOwner, lockIdentifier);
    }

    private static String getLockIdentifier(VirtualHost host) {
        // For example, a host whose vid is "h-1" gets the identifier "HOST_EXCLUSIVE_LOCK_h-1".
        return "HOST_EXCLUSIVE_LOCK_" + InventoryTypeService.toVid(host);
    }

}
