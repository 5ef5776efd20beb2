/*
 * Value returned by the uniqueness check, pairing its outcome with the other item that already
 * holds the cluster. Both fields are set only by the constructor and have no setters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.parse;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

/**
 * existingDi is set only with DUPLICATE_FOUND. It is null for NOTHING_FOUND and MATCH_FOUND as
 * built by the detector.
 */
public class UniquenessAssessmentResult {
	private RESULT result;
	private NutanixDiscoveryItem existingDi;

	/**
	 * Only DUPLICATE_FOUND comes with an existing item.
	 */
	public enum RESULT {NOTHING_FOUND, MATCH_FOUND, DUPLICATE_FOUND};
	
	public UniquenessAssessmentResult(RESULT result, NutanixDiscoveryItem existingDi) {
		this.result = result;
		this.existingDi = existingDi;
	}
	
	public RESULT getResult() {
		return result;
	}

	public NutanixDiscoveryItem getExistingDi() {
		return existingDi;
	}
}
