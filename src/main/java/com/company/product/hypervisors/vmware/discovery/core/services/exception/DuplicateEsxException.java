/*
 * A checked exception with no message and no cause. It carries only the other discovery item,
 * which getExistingDi returns as it was given, null included.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

/**
 * The ESXi host is already recorded under another discovery item, which is kept here to name it in the
 * alarm.
 */
public class DuplicateEsxException extends Exception {

	private final VmwareDiscoveryItem existingDi;

	public DuplicateEsxException(VmwareDiscoveryItem existingDi) {
		this.existingDi = existingDi;
	}

	public VmwareDiscoveryItem getExistingDi() {
		return existingDi;
	}
}
