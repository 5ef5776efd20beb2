/*
 * Contract for quiescing a machine around a snapshot: call freeze with a credential before the
 * snapshot and unFreeze afterwards. Only freeze declares a checked failure, so unFreeze cannot
 * report one through its signature.
 */
package com.company.product.api.plugin.factory.services.vss;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.Credential;

/**
 * Freezes a machine's file systems before its snapshot is taken and thaws them afterwards.
 */
public interface QuiescingService {

    void freeze(Credential credential) throws QuiescingServiceException;

    void unFreeze(Credential credential);

    /**
     * Sets the JobStopListener the implementation is given for the running job.
     */
    void setJobStopListener(JobStopListener jobStopListener);
}
