/*
 * Immutable pair of a success flag and a holder object, both set once in the constructor.
 */
package com.company.product.api.plugin.factory.services.lock.call;

/**
 * Outcome of a lock taken through PluginLockService; the holder is what an UnlockRequest gives
 * back to release it.
 */
public class LockResponse {

    /**
     * Nothing in this class ties the holder to success, so a response may carry a holder even when
     * success is false.
     */
    private final boolean success;
    private final Object lockHolder;

    public LockResponse(boolean success, Object lockHolder) {
        this.success = success;
        this.lockHolder = lockHolder;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getLockHolder() {
        return lockHolder;
    }
}
