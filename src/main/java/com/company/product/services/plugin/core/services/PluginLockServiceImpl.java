/*
 * Gives a plugin a way to hand back program locks. Each instance is bound to one owner, reason and
 * account when it is constructed. unlock runs the release through RunAsService under that account
 * and reports any failure to the alerter rather than to the plugin.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.lock.UnlockRequest;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

/**
 * The program's locks as a plugin holds them while it works for a job (or another owner): a lock
 * that the plugin hands back through unlock is released as the account that runs the job, so the
 * release lands in the tenant that took it.
 */
public class PluginLockServiceImpl implements PluginLockService {

    private final Alerter alerter;
    private final RunAsService runAsService;
    private final LockService lockService;
    /**
     * The owner and the reason are used only to identify the lock in the failure message.
     */
    private final LockOwner lockOwner;
    private final LockingConstants.LOCK_REASON lockReason;
    /**
     * The account the release runs as; it is fixed for the lifetime of the instance.
     */
    private final AccountInfo accountInfo;

    public PluginLockServiceImpl(Alerter alerter, RunAsService runAsService, LockService lockService,
                                 LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason,
                                 AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.lockService = lockService;
        this.lockOwner = lockOwner;
        this.lockReason = lockReason;
        this.accountInfo = accountInfo;
    }

    /**
     * Releases the lock that the request's holder stands for. A holder that is no lock of the
     * program is ignored; a failure is logged and not passed to the plugin.
     */
    @Override
    public void unlock(UnlockRequest request) {
        // instanceof is false for null, so a missing holder also returns without doing anything.
        if (request == null || !(request.getLockHolder() instanceof LockResult)) {
            return;
        }
        LockResult lock = (LockResult) request.getLockHolder();
        try {
            // lock is captured by the lambda, which is why it is held in a separate, effectively
            // final local.
            runAsService.runAs(() -> lockService.unlock(lock), accountInfo);
        } catch (Throwable t) {
            alerter.warn("Cannot release the lock {} of {} ({}): {}", lock.getUuid(), lockOwner, lockReason, t.getMessage());
            alerter.error(t);
        }
    }
}
