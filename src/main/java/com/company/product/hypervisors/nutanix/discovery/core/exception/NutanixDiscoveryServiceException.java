/*
 * Each of the four constructors passes its arguments straight to GenericServiceException, so
 * message and cause behave exactly as in that base class, and this type adds no state of its own.
 */
package com.company.product.hypervisors.nutanix.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a Nutanix discovery service or operation; other failures are wrapped in it through
 * the cause constructor.
 */
public class NutanixDiscoveryServiceException extends GenericServiceException {

	public NutanixDiscoveryServiceException() {
		super();
	}

	public NutanixDiscoveryServiceException(String message) {
		super(message);
	}

	public NutanixDiscoveryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public NutanixDiscoveryServiceException(Throwable cause) {
		super(cause);
	}

}
