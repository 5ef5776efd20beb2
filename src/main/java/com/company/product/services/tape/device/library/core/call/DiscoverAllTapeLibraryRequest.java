/*
 * Asks for every library to be refreshed with a single discovery type and an optional job. The
 * factory method builds the synchronous, system-initiated form that a job uses.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refreshes every library, each as a request of the given type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverAllTapeLibraryRequest extends AsyncSupportedRequest {

    /**
     * SIMPLE by default, so each library is refreshed by reading only its drives unless FULL or
     * AUTO is set.
     */
    private DiscoverTapeLibraryRequest.TYPE type = DiscoverTapeLibraryRequest.TYPE.SIMPLE;
    private Job job;

    /**
     * Refreshes the libraries for a job, in the job's thread; detached libraries are left out.
     */
    public static DiscoverAllTapeLibraryRequest createSyncRequest(Job job) {
        DiscoverAllTapeLibraryRequest request = new DiscoverAllTapeLibraryRequest().setJob(job);
        // This is a separate statement because setAsync returns the parent type; continuing the
        // chain from it would lose the DiscoverAllTapeLibraryRequest reference that is returned.
        // With async set to false, the refresh runs in the caller's thread.
        request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }
}
