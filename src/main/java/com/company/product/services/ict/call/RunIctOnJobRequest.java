/*
 * Carries a stoppable request to run the ICT on a single job for a reason, either sync or async.
 * All three values are set in the constructor, and Lombok adds chainable setters and getters.
 */
package com.company.product.services.ict.call;

import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Runs the ICT on one job.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RunIctOnJobRequest extends AbstractStoppableRequest {

    private Job job;
    private IctService.REASON reason;
    private boolean async;

    public RunIctOnJobRequest(Job job, IctService.REASON reason, boolean async) {
        this.job = job;
        this.reason = reason;
        this.async = async;
    }

    public boolean isStopped() {
        // Without a stop listener the request cannot be stopped, so this returns false.
        return getStopListener() != null && getStopListener().isStopped();
    }
}
