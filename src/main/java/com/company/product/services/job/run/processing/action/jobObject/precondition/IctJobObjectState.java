/*
 * Holds the latest ICT response of a job object's source in a final field set at construction; the
 * holder never replaces it.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

/**
 * Run state holding the latest integrity check of a job object's source, for the actions after
 * the check.
 */
public class IctJobObjectState {

    private final RunIctOnSourceObjectResponse lastResponse;

    /**
     * lastResponse is stored as given, null included.
     */
    public IctJobObjectState(RunIctOnSourceObjectResponse lastResponse) {
        this.lastResponse = lastResponse;
    }

    public RunIctOnSourceObjectResponse getLastResponse() {
        return lastResponse;
    }
}
