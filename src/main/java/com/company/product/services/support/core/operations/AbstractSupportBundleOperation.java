/*
 * Gives the support bundle operations their shared services and three common steps. These are
 * taking an exclusive lock on a bundle, with an owner named after the action; registering an
 * operation keyed by the bundle's uuid; and marking a stopped bundle as failed. The subclasses
 * take the lock first, reattach the bundle, and release the lock in a finally block.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the support bundle operations: locking a bundle, and the running operation under the
 * bundle's uuid through which a bundle being made can be cancelled.
 */
public abstract class AbstractSupportBundleOperation {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected SupportBundleService supportBundleService;

    /**
     * The owner name is the localized base text with the action label, such as remove or send,
     * filled in.
     */
    protected static LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.support.lock.owner.base", actionName));
    }

    /**
     * Exclusive lock bound to the thread. Throws if not granted.
     */
    protected LockResult lockExclusively(SupportBundle sb, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // Callers keep the result and release it in finally; until this returns they hold nothing,
        // which is why they test lock == null to tell a refused lock from a later failure.
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(sb, owner, true, lockReason)));
    }

    /**
     * Registers the making of the bundle under the bundle's uuid, so that cancelling finds it.
     */
    protected Operation registerOperation(SupportBundle sb) throws DuplicateOperationException {
        // The empty listener discards progress reports; the operation serves as a handle that
        // cancel looks up by uuid and stops.
        Operation operation = new Operation(sb.getUuid(), Lang.get("services.support.operation.create", sb.getName()),
                ProgressListener.create(progress -> { }));
        // A second registration under a uuid that is already registered can fail here with
        // DuplicateOperationException.
        operationService.register(operation);
        return operation;
    }

    /**
     * A bundle whose making was stopped is kept as failed, with the cancel as its error.
     */
    protected void cancelSupportBundle(SupportBundle sb) throws SupportBundleServiceException {
        // State first, then the error row, then the log; if updateState throws, no error is added
        // and the exception reaches the caller.
        supportBundleService.updateState(sb, SupportBundle.STATE.FAILED);
        supportBundleService.addError(sb, SupportBundleError.TYPE.GENERIC, Lang.get("services.support.bundle.cancelled"));
        alerter.l7info("services.support.bundle.cancelled.log", sb.getName());
    }
}
