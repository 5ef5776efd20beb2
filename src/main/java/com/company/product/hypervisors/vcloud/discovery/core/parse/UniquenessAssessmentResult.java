/*
 * Immutable pair holding the outcome of a director uniqueness check and, when there is one, the
 * conflicting discovery item.
 */
package com.company.product.hypervisors.vcloud.discovery.core.parse;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;

/**
 * Whether a vCloud Director is already held by a discovery item. existingDi is set only with
 * DUPLICATE_FOUND.
 */
public class UniquenessAssessmentResult {

    /**
     * The constructor does not check that result and existingDi agree, so callers keep the
     * pairing.
     */
    public enum RESULT {NOTHING_FOUND, MATCH_FOUND, DUPLICATE_FOUND}

    private final RESULT result;
    private final VcloudDiscoveryItem existingDi;

    public UniquenessAssessmentResult(RESULT result, VcloudDiscoveryItem existingDi) {
        this.result = result;
        this.existingDi = existingDi;
    }

    public RESULT getResult() {
        return result;
    }

    public VcloudDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
