/*
 * Describes a refresh of all standalone drives; Lombok makes the setters chain, so the factory
 * sets the options, job, async flag and initiator in a few expressions.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refreshes every standalone drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverAllTapeDriveRequest extends AsyncSupportedRequest {

    private boolean ignoreDetached;
    private Job job;

    /**
     * Refreshes the drives for a job, in the job's thread.
     */
    public static DiscoverAllTapeDriveRequest createSyncRequest(boolean ignoreDetached, Job job) {
        // The chained setters return this same request, so both options land on one object.
        DiscoverAllTapeDriveRequest request = new DiscoverAllTapeDriveRequest().setIgnoreDetached(ignoreDetached).setJob(job);
        request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        // Returning the local keeps the declared type, whatever the inherited setters return.
        return request;
    }
}
