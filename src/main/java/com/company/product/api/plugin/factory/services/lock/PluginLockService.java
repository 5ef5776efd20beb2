/*
 * Release side of plugin locking; the request carries the holder that a lock response gave out.
 */
package com.company.product.api.plugin.factory.services.lock;

/**
 * Locks of the program that a plugin holds while it works, released through unlock.
 */
public interface PluginLockService {

    void unlock(UnlockRequest request);
}
