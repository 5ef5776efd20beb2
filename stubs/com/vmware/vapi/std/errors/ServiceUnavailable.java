/*
 * Stand-in for com.vmware.vapi.std.errors.ServiceUnavailable (the vSphere Automation SDK's
 * standard error, which no registry serves): the service that was called is not available now.
 */
package com.vmware.vapi.std.errors;

/**
 * Extends RuntimeException directly and carries only a message, unlike the SDK class, which
 * derives from the SDK's standard Error type with localizable messages.
 */
public class ServiceUnavailable extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceUnavailable(String message) {
		super(message);
	}
}
