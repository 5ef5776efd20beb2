/*
 * Answers the plugin job's stop query by delegating to the progress listener given at
 * construction. The listener holds no stop state of its own.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.core.progress.ProgressListener;

/**
 * Tells the recovery plugin job that the session was stopped, which stop() of the session does
 * through its progress listener.
 */
public class BmrStopListener implements JobStopListener {

    private final ProgressListener progressListener;

    public BmrStopListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isStopped() {
        // Reads the flag fresh on every call, so a stop set on the progress listener after
        // construction is seen at the next query.
        return progressListener.isStopped();
    }
}
