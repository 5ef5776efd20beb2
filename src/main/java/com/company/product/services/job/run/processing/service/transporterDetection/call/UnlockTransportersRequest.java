/*
 * Holds what the release step needs. It carries back the whole SelectAndLockTransportersResponse,
 * whose lock containers and allocated load say what to free, along with the LoadResult that was
 * also given to the selection request.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.core.dto.LoadResult;

/**
 * The transporters to release after a job object's data copy: the locks of the selection and the
 * load registered for the object. Every setter returns this.
 */
public class UnlockTransportersRequest {

    /**
     * Both fields are null until set; nothing here checks that they are filled before the request
     * is used.
     */
    private SelectAndLockTransportersResponse transporterLockResponse;
    private LoadResult transporterLoadResult;

    public SelectAndLockTransportersResponse getTransporterLockResponse() {
        return transporterLockResponse;
    }

    public UnlockTransportersRequest setTransporterLockResponse(SelectAndLockTransportersResponse transporterLockResponse) {
        this.transporterLockResponse = transporterLockResponse;
        return this;
    }

    public LoadResult getTransporterLoadResult() {
        return transporterLoadResult;
    }

    public UnlockTransportersRequest setTransporterLoadResult(LoadResult transporterLoadResult) {
        this.transporterLoadResult = transporterLoadResult;
        return this;
    }
}
