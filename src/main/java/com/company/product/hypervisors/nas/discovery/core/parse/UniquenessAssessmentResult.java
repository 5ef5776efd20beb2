/*
 * Holds the uniqueness verdict from NasUniquenessDetector and, for a duplicate, the other item
 * that holds the path. Both values are final and set only by the constructor, and callers read
 * them back through the getters.
 */
package com.company.product.hypervisors.nas.discovery.core.parse;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;

/**
 * existingDi is set only with DUPLICATE_FOUND.
 */
public class UniquenessAssessmentResult {
	private final RESULT result;
	private final NasDiscoveryItem existingDi;

	public enum RESULT {NOTHING_FOUND, MATCH_FOUND, DUPLICATE_FOUND}

	public UniquenessAssessmentResult(RESULT result, NasDiscoveryItem existingDi) {
		this.result = result;
		this.existingDi = existingDi;
	}

	public RESULT getResult() {
		return result;
	}

	public NasDiscoveryItem getExistingDi() {
		return existingDi;
	}
}
