/*
 * Carries a NutanixDiscoveryItem from the thrower to the catcher; the constructor stores the
 * reference as given and getExistingDi returns that same object, or null if null was passed.
 */
package com.company.product.hypervisors.nutanix.discovery.core.exception;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

/**
 * Checked exception that carries the existing discovery item back to the caller to act on.
 */
public class DuplicateNutanixClusterException extends Exception {

	private final NutanixDiscoveryItem existingDi;

	public DuplicateNutanixClusterException(NutanixDiscoveryItem existingDi) {
		this.existingDi = existingDi;
	}

	public NutanixDiscoveryItem getExistingDi() {
		return existingDi;
	}

}
