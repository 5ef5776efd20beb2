/*
 * Carries one file collection job: the transporter to read from, the stream to fill, a stop
 * listener for the running job, and an optional period.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Collects files from a transporter (its logs or its repository metadata) into the stream. The
 * optional dates, in Unix seconds, limit the collected logs to that period.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectTransporterFilesRequest {

    private TransporterHostInfo transporterHost;
    private OutputStream stream;
    private JobStopListener stopListener;
    /**
     * Null leaves the period open on that side; the value is in seconds, not the milliseconds of
     * System.currentTimeMillis.
     */
    private Long startDateUnixTime;
    private Long endDateUnixTime;

    /**
     * Passes null for both dates, so no period limits the collected logs.
     */
    public CollectTransporterFilesRequest(TransporterHostInfo transporterHost, OutputStream stream,
            JobStopListener stopListener) {
        this(transporterHost, stream, stopListener, null, null);
    }

    public CollectTransporterFilesRequest(TransporterHostInfo transporterHost, OutputStream stream, JobStopListener stopListener,
                                          Long startDateUnixTime, Long endDateUnixTime) {
        this.transporterHost = transporterHost;
        this.stream = stream;
        this.stopListener = stopListener;
        this.startDateUnixTime = startDateUnixTime;
        this.endDateUnixTime = endDateUnixTime;
    }

    /**
     * Prints only the transporter's host and the dates, leaving out the stream, the listener and
     * the rest of TransporterHostInfo, which holds credentials.
     */
    @Override
    public String toString() {
        return "CollectTransporterFilesRequest[transporter=" + (transporterHost == null ? null : transporterHost.getHost())
                + ", startDateUnixTime=" + startDateUnixTime + ", endDateUnixTime=" + endDateUnixTime + "]";
    }
}
