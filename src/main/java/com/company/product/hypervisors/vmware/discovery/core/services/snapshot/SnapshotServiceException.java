/*
 * An exception type for the VMware snapshot service that adds no state of its own; each of its
 * four constructors passes its optional message and cause straight to GenericServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.snapshot;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by the VMware SnapshotService; it wraps whatever failed below it.
 */
public class SnapshotServiceException extends GenericServiceException {

	public SnapshotServiceException() {
		super();
	}

	public SnapshotServiceException(String message) {
		super(message);
	}

	public SnapshotServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public SnapshotServiceException(Throwable cause) {
		super(cause);
	}
}
