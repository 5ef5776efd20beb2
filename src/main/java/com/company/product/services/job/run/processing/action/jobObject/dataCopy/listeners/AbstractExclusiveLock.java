/*
 * Takes and releases one exclusive lock through the lock service, using the identifier, owner and
 * reason fixed at construction. A request retries up to 180 times, 10 seconds apart. lock must
 * succeed before unlock, because unlock hands back the result stored by the last successful lock.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

public class AbstractExclusiveLock implements Lock {

    private static final int RETRY_COUNT = 180; // 30 mins totally
    private static final int RETRY_DELAY = 10 * 1000; // 10 sec

    private final LockService lockService;
    private final LOCK_REASON lockReason;
    private final LockOwner lockOwner;
    private final String lockIdentifier;
    /**
     * Set only after assertLocked accepts the service result; until a lock succeeds it stays null,
     * and unlock passes that null to the service.
     */
    private LockResult result;

    public AbstractExclusiveLock(LockService lockService, LOCK_REASON lockReason, LockOwner lockOwner, String lockIdentifier) {
        this.lockService = lockService;
        this.lockReason = lockReason;
        this.lockOwner = lockOwner;
        this.lockIdentifier = lockIdentifier;
    }

    @Override
    public void lock() throws LockException {
        final LockRequest lockRequest = LockRequest.exclusive(lockIdentifier, lockOwner, RETRY_COUNT, RETRY_DELAY, lockReason);

        final LockResult lockResult = lockService.lock(lockRequest);
        try {
            // A service result that is not an acquired lock makes assertLocked throw; the
            // exception is rewrapped as a LockException and the stored result keeps its previous
            // value.
            LockUtils.assertLocked(lockResult);
            this.result = lockResult;
        } catch (LockServiceException e) {
            throw new LockException(e);
        }
    }

    @Override
    public void unlock() {
        lockService.unlock(result);
    }

}
