/*
 * Keeps the failure reasons of a job object's plugin calls in one list that is shared through its
 * getter.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Run state of a job object's data copy kept across retries: why each plugin call failed, the
 * latest last.
 */
public class DataCopyExternalState {

    /**
     * Wrapped with Collections.synchronizedList so several threads can append. Iterating still
     * needs a lock on the list itself, and the getter hands out this same list rather than a copy.
     */
    private final List<ExtendedCallResult.REASON> pluginFailureReasonHistory = Collections.synchronizedList(new ArrayList<>());

    public List<ExtendedCallResult.REASON> getPluginFailureReasonHistory() {
        return pluginFailureReasonHistory;
    }
}
