/*
 * Holds the parameters of an asynchronous request aimed at one Windows host: its address, login
 * credentials, SSH port, a detect-only switch and an optional proxy transporter. Every setter
 * returns the same instance, so a caller can build the whole request in one chained expression.
 */
package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DetectOrInjectWindowsTransporterKeyRequest extends AsyncSupportedRequest {

    private String host;
    private EntranceCredentials entranceCredentials;
    /**
     * Boxed, so it stays null until setSshPort is called; any code that reads it must check for
     * null before unboxing it to int.
     */
    private Integer sshPort;
    /**
     * Defaults to false, so a request built without calling setDetectOnly carries detectOnly as
     * false.
     */
    private boolean detectOnly = false;
    /**
     * Stays null unless setProxyTransporterHost is called.
     */
    private TransporterHost proxyTransporterHost;

    public String getHost()  {
        return host;
    }

    public DetectOrInjectWindowsTransporterKeyRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public EntranceCredentials getEntranceCredentials() {
        return entranceCredentials;
    }

    public DetectOrInjectWindowsTransporterKeyRequest setEntranceCredentials(EntranceCredentials entranceCredentials) {
        this.entranceCredentials = entranceCredentials;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public DetectOrInjectWindowsTransporterKeyRequest setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public boolean isDetectOnly() {
        return detectOnly;
    }

    public DetectOrInjectWindowsTransporterKeyRequest setDetectOnly(boolean detectOnly) {
        this.detectOnly = detectOnly;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public DetectOrInjectWindowsTransporterKeyRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

}
