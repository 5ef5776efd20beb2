/*
 * Immutable holder of the load map for each source object, kept in the run context for later
 * actions; the map is stored and returned as given.
 */
package com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Map;

/**
 * Run state left by the transporter load registration of a job or site recovery action: the load
 * granted to each source object, keyed by its vid.
 */
public class ManageTransporterLoadState {

    private final Map<String, LoadResult> sourceObjectToLoad;

    public ManageTransporterLoadState(Map<String, LoadResult> sourceObjectToLoad) {
        this.sourceObjectToLoad = sourceObjectToLoad;
    }

    public Map<String, LoadResult> getSourceObjectToLoad() {
        return sourceObjectToLoad;
    }
}
