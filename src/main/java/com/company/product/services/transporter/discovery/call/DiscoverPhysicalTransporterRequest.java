/*
 * Mutable request that supports async, with chained Lombok accessors. The constructor sets the
 * transporter, the listener and both flags; the proxy transporter is left for a setter.
 */
package com.company.product.services.transporter.discovery.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Probes a transporter: whether it answers, who it is and what certificate it presents. With
 * useKeyForTransporter a transporter without a key is refused as not secure; with
 * acceptAllCertificateForTransporter a changed certificate is accepted.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverPhysicalTransporterRequest extends AsyncSupportedRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private boolean useKeyForTransporter;
    private boolean acceptAllCertificateForTransporter;
    /**
     * Null unless set with setProxyTransporterHost, since the constructor does not take it.
     */
    private TransporterHost proxyTransporterHost;

    /**
     * All four arguments are stored as given; this class checks none of them for null.
     */
    public DiscoverPhysicalTransporterRequest(TransporterHost transporterHost, ProgressListener progressListener,
                                              boolean useKeyForTransporter, boolean acceptAllCertificateForTransporter) {
        this.transporterHost = transporterHost;
        this.progressListener = progressListener;
        this.useKeyForTransporter = useKeyForTransporter;
        this.acceptAllCertificateForTransporter = acceptAllCertificateForTransporter;
    }

    /**
     * Get-style readers of the two flags; they return the fields as the constructor or a setter
     * left them.
     */
    public boolean getUseKeyForTransporter() {
        return useKeyForTransporter;
    }

    public boolean getAcceptAllCertificateForTransporter() {
        return acceptAllCertificateForTransporter;
    }
}
