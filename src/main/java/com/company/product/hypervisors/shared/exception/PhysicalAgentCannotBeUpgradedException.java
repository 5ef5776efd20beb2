/*
 * Checked exception raised when a physical agent linked directly to the master tenant cannot be
 * upgraded to a universal transporter.
 */
package com.company.product.hypervisors.shared.exception;

/**
 * A physical agent linked directly to the master tenant cannot be upgraded to a universal transporter.
 */
public class PhysicalAgentCannotBeUpgradedException extends Exception {

	/**
	 * The four constructors match those of Exception and pass the message and cause straight
	 * through.
	 */
	public PhysicalAgentCannotBeUpgradedException() {
		super();
	}

	public PhysicalAgentCannotBeUpgradedException(String message) {
		super(message);
	}

	public PhysicalAgentCannotBeUpgradedException(String message, Throwable cause) {
		super(message, cause);
	}

	public PhysicalAgentCannotBeUpgradedException(Throwable cause) {
		super(cause);
	}
}
