/*
 * A marker that a request can carry to ask for a skip, rather than a failure, when its lock is
 * held elsewhere.
 */
package com.company.product.services.core.request;

/**
 * A request that may be skipped, instead of failing, when the lock it needs is held by other work.
 */
public interface SupportsSkipOnLockFail {

    boolean isSkipOnLockFail();
}
