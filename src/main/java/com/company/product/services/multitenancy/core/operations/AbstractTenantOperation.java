/*
 * Supplies the tenant operations in this package with shared injected services (resolver, task
 * executor, lock service, data-collect operation and the alerter qualified "AlerterMt") plus small
 * helpers. enqueue hands a closure to the task executor under a localized task name. The lock
 * helpers work as a pair: toLockOwner builds the LockOwner that lockExclusively then uses to
 * request an exclusive lock on a tenant.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectOperation;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTenantOperation {
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    protected LockService lockService;
    @Autowired
    protected MtDataCollectOperation mtDataCollectOperation;
    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;

    protected void enqueue(String taskNameKey, TaskClosure taskClosure) {
        // The key is resolved through Lang at queue time, and fresh account info is created for
        // each queued task.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), taskClosure);
    }

    protected LockOwner toLockOwner(String action) {
        // The action text is inserted into the localized template "services.mt.lock.owner.base" to
        // form the owner label.
        return LockOwner.create(Lang.get("services.mt.lock.owner.base", action));
    }

    /**
     * Convenience overload that always binds the lock to the current thread.
     */
    protected LockResult lockExclusively(Tenant tenant, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        return lockExclusively(tenant, lockOwner, true, lockReason);
    }

    protected LockResult lockExclusively(Tenant tenant, LockOwner lockOwner, boolean bindLockToCurrentThread, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        LockResult lockResult = lockService.lock(LockRequest.exclusive(tenant, lockOwner, bindLockToCurrentThread, lockReason));
        // Callers receive what LockUtils.assertLocked returns for the lock service's result, not
        // the raw result.
        return LockUtils.assertLocked(lockResult);
    }
}
