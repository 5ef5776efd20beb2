/*
 * Each method takes a request object from the call package and returns a response object, except
 * unlock, which returns nothing. Only detectTransporters declares TransporterSelectionException.
 * The select, lock-again and unlock calls declare no checked exception, so callers get no
 * compile-time failure path from them. The last method works directly on a source object and job
 * options, without a request.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;

/**
 * Chooses the transporters that move a job object's data, one per hypervisor type: it probes which
 * transporters reach the job's hosts and each other, picks a source and a target transporter, and
 * assigns and locks their load.
 */
public interface TransporterSelectionService {

    /**
     * The only method whose callers must handle TransporterSelectionException.
     */
    TransporterDetectionResponse detectTransporters(DetectTransportersRequest request) throws TransporterSelectionException;

    /**
     * Declares no checked exception.
     */
    SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request);

    /**
     * Locks again the transporters an earlier run of the object selected.
     */
    SelectAndLockTransportersResponse selectAndLockTransportersAgain(SelectAndLockTransportersAgainRequest request);

    /**
     * Returns nothing, so a caller gets no result back from unlocking.
     */
    void unlockTransporters(UnlockTransportersRequest request);

    /**
     * The target transporter set by hand in the job options for the object, or null.
     */
    TransporterHost getManuallyConfiguredTargetTransporter(SourceObject sourceObject, JobOptions options);
}
