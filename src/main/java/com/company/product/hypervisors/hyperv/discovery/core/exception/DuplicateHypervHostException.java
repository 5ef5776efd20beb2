/*
 * Holds the already stored discovery item in a final field set only by the constructor. There is
 * no message or cause, so getExistingDi is the exception's only payload.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

/**
 * Checked exception that carries the existing discovery item back to the caller to act on.
 */
public class DuplicateHypervHostException extends Exception {

	private final HypervDiscoveryItem existingDi;

	public DuplicateHypervHostException(HypervDiscoveryItem existingDi) {
		this.existingDi = existingDi;
	}

	public HypervDiscoveryItem getExistingDi() {
		return existingDi;
	}

}
