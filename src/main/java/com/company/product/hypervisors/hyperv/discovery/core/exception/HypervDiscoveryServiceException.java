/*
 * Service-layer exception whose four constructors pass straight to GenericServiceException.
 * HypervIdentificationService wraps every failure of its lookups in it through the cause-only
 * constructor.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a Hyper-V discovery service or operation; other failures are wrapped in it through
 * the cause constructor.
 */
public class HypervDiscoveryServiceException extends GenericServiceException {

	public HypervDiscoveryServiceException() {
		super();
	}

	public HypervDiscoveryServiceException(String message) {
		super(message);
	}

	public HypervDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public HypervDiscoveryServiceException(Throwable cause) {
		super(cause);
	}

}
