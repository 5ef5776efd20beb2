/*
 * Holds the result of selecting and locking transporters for an IO filter. The static factories
 * build the two outcomes: failure, with a retry flag, an optional reason and an empty load map, or
 * success, with source and target hosts, the allocated load, the load request id and the lock
 * container. Setters return this for chaining; each factory casts its chain back because the chain
 * ends in the inherited setResult or setReason.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collections;
import java.util.Map;

public class SelectAndLockTransportersIoFilterResponse extends Response {

	/**
	 * Set only by the protected setter and the factories; success always sets it to false.
	 */
	private boolean canRetry;
	/**
	 * In a successful response, index 0 is the source host and index 1 the target; failures leave
	 * it null.
	 */
	private TransporterHost[] transporterHosts;
	private LockContainer lockContainer;
	/**
	 * Failures store Collections.emptyMap(), which is immutable, so callers must not add to the
	 * map returned for them.
	 */
	private Map<Long, LoadDetailsHolder> allocatedLoad;
	private Long loadRequestId;

	/**
	 * Host array, lock container and load request id stay null on this path.
	 */
	public static SelectAndLockTransportersIoFilterResponse fail(boolean canRetry) {
		return (SelectAndLockTransportersIoFilterResponse) new SelectAndLockTransportersIoFilterResponse().setCanRetry(canRetry)
				.setAllocatedLoad(Collections.emptyMap())
				.setResult(RESULT.FAILED);
	}

	public static SelectAndLockTransportersIoFilterResponse fail(boolean canRetry, String reason) {
		return (SelectAndLockTransportersIoFilterResponse) new SelectAndLockTransportersIoFilterResponse().setCanRetry(canRetry)
				.setAllocatedLoad(Collections.emptyMap())
				.setResult(RESULT.FAILED)
				.setReason(reason);
	}

	public static SelectAndLockTransportersIoFilterResponse success(TransporterHost source,
																		TransporterHost target,
																		Map<Long, LoadDetailsHolder> allocatedLoad,
																		Long loadRequestId,
																		LockContainer lockContainer) {

		// Success is reported as RESULT.FINISHED with canRetry false.
		return (SelectAndLockTransportersIoFilterResponse) new SelectAndLockTransportersIoFilterResponse().setCanRetry(false)
				.setTransporterHosts(new TransporterHost[]{source, target})
				.setLoadRequestId(loadRequestId)
				.setAllocatedLoad(allocatedLoad)
				.setLockContainer(lockContainer)
				.setResult(RESULT.FINISHED);
	}

	public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
		return allocatedLoad;
	}

	public SelectAndLockTransportersIoFilterResponse setAllocatedLoad(Map<Long, LoadDetailsHolder> allocatedLoad) {
		this.allocatedLoad = allocatedLoad;
		return this;
	}

	protected SelectAndLockTransportersIoFilterResponse setCanRetry(boolean canRetry) {
		this.canRetry = canRetry;
		return this;
	}

	public boolean isCanRetry() {
		return canRetry;
	}

	public SelectAndLockTransportersIoFilterResponse setTransporterHosts(TransporterHost[] transporterHosts) {
		this.transporterHosts = transporterHosts;
		return this;
	}

	public TransporterHost[] getTransporterHosts() {
		return transporterHosts;
	}

	public LockContainer getLockContainer() {
		return lockContainer;
	}

	public SelectAndLockTransportersIoFilterResponse setLockContainer(LockContainer lockContainer) {
		this.lockContainer = lockContainer;
		return this;
	}

	public Long getLoadRequestId() {
		return loadRequestId;
	}

	public SelectAndLockTransportersIoFilterResponse setLoadRequestId(Long loadRequestId) {
		this.loadRequestId = loadRequestId;
		return this;
	}
}
