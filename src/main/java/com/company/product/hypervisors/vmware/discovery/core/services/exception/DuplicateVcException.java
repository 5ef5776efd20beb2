/*
 * A checked exception without message or cause. Its one field is the other discovery item,
 * returned by getExistingDi exactly as passed to the constructor.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

/**
 * The vCenter is already recorded under another discovery item, which is kept here to name it in the
 * alarm.
 */
public class DuplicateVcException extends Exception {

	private final VmwareDiscoveryItem existingDi;

	public DuplicateVcException(VmwareDiscoveryItem existingDi) {
		this.existingDi = existingDi;
	}

	public VmwareDiscoveryItem getExistingDi() {
		return existingDi;
	}
}
