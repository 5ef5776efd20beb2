/*
 * Base for transporter operations, holding the injected services they share and helpers for
 * locking hosts or identifiers through the lock service. Each helper builds a LockRequest and
 * passes it to the lock service. The strict helpers then require a grant through
 * LockUtils.assertLocked. lockExclusively and tryLockShared also run handleAfterLock, which powers
 * the host on, and release the lock if anything after the request fails. Callers own the returned
 * LockResult and release it with lockService.unlock, as the subclasses do in finally blocks.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTransporterOperation {

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TransporterHostService transporterHostService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected ManageTransporterPowerOperation manageTransporterPowerOperation;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    protected LicensingService licensingService;

    /**
     * Builds the owner label by inserting the action name into a localized template.
     */
    protected static LockOwner toLockOwner(final String actionName) {
        return LockOwner.create(Lang.get("services.transporter.lock.owner.base", actionName));
    }

    /**
     * Binds the lock to the current thread and, unlike lockExclusively, does not run
     * handleAfterLock.
     */
    protected LockResult lockObjectOnlyExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        final LockResult lock = lockService.lock(LockRequest.exclusive(th, owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }

    protected LockResult lockObjectOnlyShared(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        final LockResult lock = lockService.lock(LockRequest.shared(th, owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }

    protected LockResult lockIdentifierExclusively(String identifier, LockOwner owner, @N Integer retryCount, @N Integer retryDelay, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        final LockResult lock = lockService.lock(LockRequest.exclusive(identifier, owner, retryCount, retryDelay, lockReason));
        return LockUtils.assertLocked(lock);
    }

    /**
     * Same as the four-argument form with the lock bound to the current thread.
     */
    protected LockResult lockExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, TransporterServiceException {
        return lockExclusively(th, owner, true, lockReason);
    }

    /**
     * If the lock request, the grant check or the power-on throws, any lock obtained is released
     * and the same throwable is rethrown. lockResult is still null when the lock request itself
     * threw.
     */
    protected LockResult lockExclusively(TransporterHost th, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, TransporterServiceException {
        LockResult lockResult = null;
        try {
            lockResult = lockService.lock(LockRequest.exclusive(th, owner, bindToThread, lockReason));
            LockUtils.assertLocked(lockResult);
            handleAfterLock(th);
            return lockResult;
        } catch (Throwable t) {
            // Without this release, a host whose power-on failed would remain locked, since the
            // caller never receives the result to unlock.
            lockService.unlock(lockResult);
            throw t;
        }
    }

    /**
     * Does not require a grant: the result is returned either way and the caller must check
     * granted(). Power-on runs only when the lock was granted.
     */
    protected LockResult tryLockShared(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws TransporterServiceException {
        LockResult lockResult = null;
        try {
            lockResult = lockService.lock(LockRequest.shared(th, owner, true, lockReason));
            if (lockResult.granted()) {
                handleAfterLock(th);
            }
            return lockResult;
        } catch (Throwable t) {
            lockService.unlock(lockResult);
            throw t;
        }
    }

    /**
     * Default post-lock step powers the host on; subclasses may override it.
     */
    protected void handleAfterLock(final TransporterHost th) throws TransporterServiceException {
        manageTransporterPowerOperation.powerOn(th);
    }

    protected TransporterServiceIntegration getIntegration(TransporterHost th) {
        return getIntegration(th.getType());
    }

    /**
     * Selects the integration registered for the given transporter type from those the locator
     * service returns.
     */
    protected TransporterServiceIntegration getIntegration(TransporterHost.TYPE type) {
        return integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).get(type);
    }

    /**
     * True only when a shared lock is held and no exclusive one. update uses this to skip its edit
     * lock, so an edit proceeds while a shared lock is held but still contends with an exclusive
     * one.
     */
    protected boolean shouldSkipEditLock(TransporterHost th) {
        final LockedStatus lockedStatus = lockService.getLockedStatus(th);
        return lockedStatus.isShared() && !lockedStatus.isExclusive();
    }
}
