/*
 * Carries the job whose transporter deployments are awaited, and reports stopping through the
 * inherited stop listener.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.job.management.core.model.Job;

/**
 * Waits until the transporter services a job needs are deployed, or the request is stopped.
 */
public class WaitForTransporterDeploymentsRequest extends AbstractStoppableRequest {

    private Job job;

    public Job getJob() {
        return job;
    }

    public WaitForTransporterDeploymentsRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public boolean isStopped() {
        // With no stop listener set, the request counts as not stopped.
        return getStopListener() != null && getStopListener().isStopped();
    }
}
