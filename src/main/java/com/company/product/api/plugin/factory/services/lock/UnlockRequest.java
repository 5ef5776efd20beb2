/*
 * Wraps an opaque holder object and hands it back without change; only the lock service interprets
 * it.
 */
package com.company.product.api.plugin.factory.services.lock;

/**
 * Asks PluginLockService to release the lock that a LockResponse handed out.
 */
public class UnlockRequest {

    private final Object lockHolder;

    public UnlockRequest(Object lockHolder) {
        this.lockHolder = lockHolder;
    }

    public Object getLockHolder() {
        return lockHolder;
    }
}
