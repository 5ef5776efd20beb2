/*
 * Holds a tenant's exclusive edit lock through the lock service and turns every failure into a
 * MultitenancyServiceException. The editor calls lockTenantForEditing first and keeps the uuid it
 * returns. isLocked and refreshExclusiveLock compare that uuid with the lock now recorded for the
 * tenant's id, and dropLock releases the lock by uuid. When the recorded lock is not the caller's,
 * refreshExclusiveLock goes back through lockTenantForEditing.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;

import org.springframework.stereotype.Component;

/**
 * The edit lock of a tenant: the tenant editor holds an exclusive lock on the tenant while it is
 * open, refreshes it while the user works and drops it when done. The lock is not bound to a
 * thread, since the editor's requests come on different threads.
 */
@Component
public class ManageTenantLockingOperation extends AbstractTenantOperation {

    /**
     * Locks the tenant for editing and returns the lock's uuid.
     */
    public String lockTenantForEditing(Tenant tenant) throws MultitenancyServiceException {
        try {
            // The owner is built from the localized edit message and the reason is EDIT. Only the
            // lock's uuid goes back to the caller, who must keep it for refresh and drop.
            LockResult lock = lockExclusively(tenant, toLockOwner(Lang.get("services.mt.lock.edit")), false,
                    LockingConstants.LOCK_REASON.EDIT);
            return lock.getUuid();
        } catch (Throwable t) {
            // Any failure, unchecked exceptions and errors included, comes back as a
            // MultitenancyServiceException that keeps the cause.
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * True when the tenant is locked by another lock than the given one.
     */
    public boolean isLocked(String uuid, Long id) throws MultitenancyServiceException {
        try {
            LockResult lock = lockService.getLockedResult(ResourceConstants.TYPE.TENANT, id);
            // When no lock is recorded the tenant is free, and a recorded lock with the caller's
            // uuid doesn't count. For example, recorded "a" with caller "a" gives false, and with
            // caller "b" gives true.
            return lock != null && !lock.getUuid().equals(uuid);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Keeps the edit lock: the given lock when it is still held, else a new one when the tenant is
     * free. A tenant that another lock holds can't be locked and fails.
     */
    public String refreshExclusiveLock(String uuid, Long id) throws MultitenancyServiceException {
        try {
            LockResult lock = lockService.getLockedResult(ResourceConstants.TYPE.TENANT, id);
            // The caller still holds the lock, so nothing is taken again and the same uuid comes
            // back.
            if (lock != null && lock.getUuid().equals(uuid)) {
                return uuid;
            }
            // The tenant entity is loaded by id through gr.readAndReturnInNew, since
            // lockTenantForEditing needs the entity rather than the id.
            Tenant tenant = gr.readAndReturnInNew(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.get(Tenant.class, id);
                }
            });
            // An id with no tenant fails with a localized not-found message that names the id.
            if (tenant == null) {
                throw new MultitenancyServiceException(Lang.get("services.mt.tenant.not.found", id));
            }
            // This gives a new uuid, which the caller must use from now on in place of the old
            // one.
            return lockTenantForEditing(tenant);
        } catch (MultitenancyServiceException e) {
            // Rethrown as it is, so the not-found error and the errors already wrapped by
            // lockTenantForEditing are not wrapped a second time below.
            throw e;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Releases the lock by its uuid alone; no tenant id is needed.
     */
    public void dropLock(String uuid) throws MultitenancyServiceException {
        try {
            lockService.unlock(uuid);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
}
