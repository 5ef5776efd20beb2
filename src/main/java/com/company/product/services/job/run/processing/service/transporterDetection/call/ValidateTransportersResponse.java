/*
 * Each constructor fills one side only: the two-host form leaves the response null, and the
 * response form leaves both hosts null. A caller first checks getResponse. When it is null, the
 * caller reads the hosts and goes on with the selection.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The outcome of one step of transporter validation: either the source and target transporters
 * found so far (either may be null when not decided yet), or a final response that ends the
 * selection as it is.
 */
public class ValidateTransportersResponse {

    private final TransporterHost sTransporterHost;
    private final TransporterHost tTransporterHost;
    /**
     * Non-null only when the second constructor was given a non-null response. Passing null there
     * yields an object with all three fields null, which reads the same as an undecided step.
     */
    private final SelectAndLockTransportersResponse response;

    public ValidateTransportersResponse(TransporterHost sTransporterHost,
                                        TransporterHost tTransporterHost) {
        this.sTransporterHost = sTransporterHost;
        this.tTransporterHost = tTransporterHost;
        this.response = null;
    }

    public ValidateTransportersResponse(SelectAndLockTransportersResponse response) {
        this.sTransporterHost = null;
        this.tTransporterHost = null;
        this.response = response;
    }

    public TransporterHost getsTransporterHost() {
        return sTransporterHost;
    }

    public TransporterHost gettTransporterHost() {
        return tTransporterHost;
    }

    /**
     * The final response, or null when the selection goes on.
     */
    public SelectAndLockTransportersResponse getResponse() {
        return response;
    }
}
