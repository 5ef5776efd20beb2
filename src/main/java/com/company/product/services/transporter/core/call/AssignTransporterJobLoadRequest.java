/*
 * Describes a request to assign transporter load, keyed by id, along with how long to wait and how
 * to stop waiting. The waiting timeout and stop listener are final and set only through the Lombok
 * constructor that takes exactly those two; the explicit constructor leaves both null for callers
 * that do not wait, and sets the other fields instead.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.closure.ExecuteClosure3;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@RequiredArgsConstructor
public class AssignTransporterJobLoadRequest {

	private	LoadResult loadResult;
	private	Map<Long, LoadDetailsRequestHolder> requestedLoad;

	// WAIT for
	private final Integer waitingTimeoutSeconds;
	private final StopListener stopListener;

	private boolean isRecoveryJob;
	private ExecuteClosure3 beforeWaitStartCallback;


	/**
	 * Creates a request without waiting timeout and stop listener
	 */
	public AssignTransporterJobLoadRequest(LoadResult loadResult,
										   Map<Long, LoadDetailsRequestHolder> requestedLoad,
										   boolean isRecoveryJob,
										   ExecuteClosure3 beforeWaitStartCallback) {

		this.loadResult = loadResult;
		this.waitingTimeoutSeconds = null;
		this.stopListener = null;

		this.requestedLoad = requestedLoad;

		this.isRecoveryJob = isRecoveryJob;
		this.beforeWaitStartCallback = beforeWaitStartCallback;
	}

	/**
	 * Valid only with a load result and at least one requested entry; an empty map fails just like
	 * a null one.
	 */
	public boolean isValid() {
		return (loadResult != null
				&& requestedLoad != null
				&& !requestedLoad.isEmpty());
	}
}
