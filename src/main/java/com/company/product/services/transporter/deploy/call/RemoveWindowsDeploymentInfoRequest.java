/*
 * Holds the target host, a plain username and password, and an optional proxy transporter for an
 * asynchronous request against a Windows host. Each setter returns this, so all fields can be set
 * in a single chain.
 */
package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class RemoveWindowsDeploymentInfoRequest extends AsyncSupportedRequest {

    private String host;
    /**
     * Credentials are kept here as two separate strings rather than as the EntranceCredentials
     * object the key request uses, so callers must fill both setUsername and setPassword.
     */
    private String username;
    private String password;
    private TransporterHost proxyTransporterHost;

    public String getHost()  {
        return host;
    }

    public RemoveWindowsDeploymentInfoRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public RemoveWindowsDeploymentInfoRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public RemoveWindowsDeploymentInfoRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public RemoveWindowsDeploymentInfoRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

}
