/*
 * Checked exception whose message is the share path given to its constructor; the same path is
 * also kept in a final field and returned by getSharePath.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

/**
 * Checked exception raised when the administrative share of a host cannot be reached; it carries
 * the UNC path that was tried.
 */
public class CannotConnectToNetworkShareException extends Exception {

	private final String sharePath;

	public CannotConnectToNetworkShareException(String sharePath) {
		super(sharePath);
		this.sharePath = sharePath;
	}

	public String getSharePath() {
		return sharePath;
	}

}
