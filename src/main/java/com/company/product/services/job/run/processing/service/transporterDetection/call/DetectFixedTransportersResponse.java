/*
 * Holds the outcome of detecting fixed transporters, which is either a failed marker made by the
 * no-argument constructor or a successful result. A successful result carries the source, target,
 * proxy and proxy-target transporter hosts, a fixed flag for each, and a flag for whether the
 * target transporter is the same. No method in the class changes a field after construction, so
 * each getter returns what the constructor stored.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DetectFixedTransportersResponse {

    /**
     * This flag is the only thing that tells the two constructors' results apart, so callers
     * should check isFailed before reading hosts or flags.
     */
    private boolean failed;
    private TransporterHost sTransporterHost;
    private TransporterHost tTransporterHost;
    private TransporterHost proxyTransporterHost;
    private TransporterHost proxyTargetTransporterHost;

    private boolean sTransporterFixed;
    private boolean tTransporterFixed;
    private boolean proxyTransporterFixed;
    private boolean proxyTargetTransporterFixed;
    private boolean isTargetTransporterSame;

    /**
     * A failed result leaves every host null and every fixed flag false, because those are the
     * Java field defaults.
     */
    public DetectFixedTransportersResponse() {
        this.failed = true;
    }

    public DetectFixedTransportersResponse(
            TransporterHost sTransporterHost, TransporterHost tTransporterHost, TransporterHost proxyTransporterHost,
            TransporterHost proxyTargetTransporterHost, boolean sTransporterFixed, boolean tTransporterFixed, boolean proxyTransporterFixed, boolean proxyTargetTransporterFixed,
            boolean isTargetTransporterSame) {
        // Every instance built here reports success, even if all host arguments are null, because
        // success is fixed by the constructor and not by the data passed in.
        this.failed = false;
        this.sTransporterHost = sTransporterHost;
        this.tTransporterHost = tTransporterHost;
        this.proxyTransporterHost = proxyTransporterHost;
        this.proxyTargetTransporterHost = proxyTargetTransporterHost;
        this.sTransporterFixed = sTransporterFixed;
        this.tTransporterFixed = tTransporterFixed;
        this.proxyTransporterFixed = proxyTransporterFixed;
        this.proxyTargetTransporterFixed = proxyTargetTransporterFixed;
        this.isTargetTransporterSame = isTargetTransporterSame;
    }

    public TransporterHost getsTransporterHost() {
        return this.sTransporterHost;
    }

    public TransporterHost gettTransporterHost() {
        return this.tTransporterHost;
    }

    public TransporterHost getProxyTransporterHost() {
        return this.proxyTransporterHost;
    }

    public TransporterHost getProxyTargetTransporterHost() {
        return this.proxyTargetTransporterHost;
    }

    public boolean issTransporterFixed() {
        return this.sTransporterFixed;
    }

    public boolean istTransporterFixed() {
        return this.tTransporterFixed;
    }

    public boolean isProxyTransporterFixed() {
        return this.proxyTransporterFixed;
    }

    public boolean isProxyTargetTransporterFixed() {
        return this.proxyTargetTransporterFixed;
    }

    public boolean isTargetTransporterSame() {
        return this.isTargetTransporterSame;
    }

    public boolean isFailed() {
        return this.failed;
    }
}
