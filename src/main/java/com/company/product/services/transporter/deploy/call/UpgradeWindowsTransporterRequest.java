/*
 * Collects what an upgrade call on a Windows transporter needs: the transporter host to act on, a
 * progress listener, an optional proxy transporter host, and a username and password. Each setter
 * returns this, so the fields can be set in one chain.
 */
package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Unlike the two request classes above, this one extends nothing and so has none of
 * AsyncSupportedRequest's behaviour; progress is passed in explicitly through the listener field
 * instead.
 */
public class UpgradeWindowsTransporterRequest {

    /**
     * The host being upgraded. Keep it apart from proxyTransporterHost below, which has the same
     * type and is easy to swap by mistake.
     */
    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private TransporterHost proxyTransporterHost;
    private String username;
    private String password;

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public UpgradeWindowsTransporterRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public UpgradeWindowsTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public UpgradeWindowsTransporterRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public UpgradeWindowsTransporterRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public UpgradeWindowsTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

}
