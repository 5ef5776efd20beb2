/*
 * A checked exception with no state; its constructors just pass message and cause to Exception.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * SSH is not enabled on the free ESXi host, which its discovery needs.
 */
public class SshNotEnabledException extends Exception {

	public SshNotEnabledException() {
		super();
	}

	public SshNotEnabledException(String message) {
		super(message);
	}

	public SshNotEnabledException(String message, Throwable cause) {
		super(message, cause);
	}

	public SshNotEnabledException(Throwable cause) {
		super(cause);
	}
}
