/*
 * Mutable request with chained Lombok accessors, carrying the transporter, a progress listener and
 * two flags.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Readies a transporter to be discovered (its VM running, its info fresh); new tells a transporter
 * being added from one already known.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PrepareForDiscoveryRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private boolean isNew;
    private boolean changeIsPending;

    /**
     * Written by hand for the isNew field; Lombok adds no accessor that already exists, so these
     * are the ones used, and setNew returns this to chain like the generated setters.
     */
    public boolean isNew() {
        return isNew;
    }

    public PrepareForDiscoveryRequest setNew(boolean isNew) {
        this.isNew = isNew;
        return this;
    }
}
