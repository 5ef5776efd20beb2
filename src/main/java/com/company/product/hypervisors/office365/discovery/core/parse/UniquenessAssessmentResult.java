/*
 * Holds the outcome of Office365UniquenessDetector.isAccountUnique. Both fields are set once in
 * the constructor and are only read after that.
 */
package com.company.product.hypervisors.office365.discovery.core.parse;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

/**
 * existingDi is set only with DUPLICATE_FOUND: the other discovery item that already discovers the
 * organization.
 */
public class UniquenessAssessmentResult {
    private RESULT result;
    private Office365DiscoveryItem existingDi;

    /**
     * The detector chooses MATCH_FOUND only for an existing item whose tenant is unchanged.
     */
    public enum RESULT {NOTHING_FOUND, MATCH_FOUND, DUPLICATE_FOUND}

    public UniquenessAssessmentResult(RESULT result, Office365DiscoveryItem existingDi) {
        this.result = result;
        this.existingDi = existingDi;
    }

    public RESULT getResult() {
        return result;
    }

    public Office365DiscoveryItem getExistingDi() {
        return existingDi;
    }
}
