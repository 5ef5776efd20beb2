/*
 * Wraps the string collection the run returns. The same instance is stored and returned without a
 * copy, so a change made through either reference shows in both.
 */
package com.company.product.services.job.run.jobRunner.call;

import java.util.Collection;

/**
 * Result of a job execution: the discovery items whose inventory must be updated after the run.
 */
public class StartJobExecutionResponse {

    private final Collection<String> diToUpdate;

    public StartJobExecutionResponse(Collection<String> diToUpdate) {
        this.diToUpdate = diToUpdate;
    }

    public Collection<String> getDiToUpdate() {
        return diToUpdate;
    }
}
