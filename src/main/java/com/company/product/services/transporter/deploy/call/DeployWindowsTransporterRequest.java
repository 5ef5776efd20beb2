/*
 * Plain mutable request with hand-written getters and chained setters for a transporter, a
 * progress listener, a username and a password. It checks nothing, so any field may be left null.
 */
package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * First deployment of a transporter on a Windows host with the host's login credentials. Setters
 * return this for chaining.
 */
public class DeployWindowsTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    /**
     * Login kept in the request beside the transporter record, not inside it.
     */
    private String username;
    private String password;

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    /**
     * A request is built in one expression, for example new
     * DeployWindowsTransporterRequest().setTransporterHost(th).setUsername(u).setPassword(p),
     * which leaves the listener null.
     */
    public DeployWindowsTransporterRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DeployWindowsTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public DeployWindowsTransporterRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public DeployWindowsTransporterRequest setPassword(String password) {
        this.password = password;
        return this;
    }
}
