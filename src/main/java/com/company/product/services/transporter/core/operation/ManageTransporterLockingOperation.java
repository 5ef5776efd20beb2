/*
 * Takes a shared or exclusive lock on one transporter host through the inherited lock service,
 * passing a retry count of 20 and a delay of 15000, and wraps the single result in a
 * LockContainer. When every lock is granted and the request asks for it, handleAfterLock runs on
 * the host. On failure, whatever was obtained is released and the error is rethrown as
 * TransporterServiceException; unlock, by contrast, only alerts on errors.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Component;

@Component
public class ManageTransporterLockingOperation extends AbstractTransporterOperation {
	
	private static final int RETRY_COUNT = 20;
	private static final int RETRY_DELAY = 15000;
	
	public LockContainer lockTransporterForProcessing(LockTransporterForProcessingRequest request)  throws TransporterServiceException {
		LockContainer lockContainer = null;
		try {
			TransporterHost transporterHost = request.getTransporterHost();
			LockResult lockResult = lockService.lock(request.isExclusive()
						? LockRequest.exclusive(transporterHost, request.getOwner(), request.isBindToThread(), RETRY_COUNT, RETRY_DELAY, request.getLockReason())
						: LockRequest.shared(transporterHost, request.getOwner(), request.isBindToThread(), RETRY_COUNT, RETRY_DELAY, request.getLockReason())
						);
			// The container holds just this one result, along with its first blocking lock info.
			lockContainer = new LockContainer(CollectionUtils.arl(lockResult), lockResult.getFirstBlockingLockInfo());
			// A denied lock is returned to the caller without throwing; handleAfterLock runs only
			// on a full grant.
			if (lockContainer.areAllGranted() && request.isWakeupTransporter()) {
				handleAfterLock(transporterHost);
			}

			return lockContainer;
		} catch (Throwable t) {
			// If the lock call or handleAfterLock throws, the container, which is still null when
			// lock itself failed, is passed to unlock before rethrowing.
			lockService.unlock(lockContainer);
			throw new TransporterServiceException(t);
		}
	}

	/**
	 * Errors are reported rather than thrown, so callers can release locks during cleanup without
	 * extra handling.
	 */
	public void unlock(LockContainer lockContainer) {
		try {
			lockService.unlock(lockContainer.getLocks());
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
	
}
