/*
 * Checked exception that asks the user to confirm reuse or upgrade of a transporter found on a
 * host. It holds the confirmation reason and a host count that starts at one.
 */
package com.company.product.hypervisors.shared.exception;

import com.company.product.constants.CommonConstants;

/**
 * The item needs the user's confirmation before a transporter found on its host is reused or
 * upgraded. The host count starts at one and grows when more hosts of a cluster need the same
 * confirmation.
 */
public class TransporterConfirmationException extends Exception {

	private final CommonConstants.CONFIRM_REASON confirmReason;
	/**
	 * Starts at one for the host that raised it; e.g. two increaseHostCount calls give three
	 * hosts.
	 */
	private int hostCount = 1;

	public TransporterConfirmationException(CommonConstants.CONFIRM_REASON confirmReason) {
		this.confirmReason = confirmReason;
	}

	public CommonConstants.CONFIRM_REASON getConfirmReason() {
		return confirmReason;
	}

	public int getHostCount() {
		return hostCount;
	}

	/**
	 * Adds one per further host needing the same confirmation; there is no upper bound.
	 */
	public void increaseHostCount() {
		hostCount++;
	}
}
