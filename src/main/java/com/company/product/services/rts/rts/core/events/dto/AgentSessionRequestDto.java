/*
 * Holds the parameters of a request to open an agent session: target identifiers (vid, IP address
 * and port), credentials, an instance name, transporter vids and two boolean flags. Every setter
 * returns the same object, so a request can be built in one chained expression. Most fields have
 * same-named counterparts on AgentSessionContext, where credentialDto appears as credential.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

public class AgentSessionRequestDto {
    private String vid;
    private String instance;
    private CredentialDto credentialDto;
    private String ipAddress;
    /**
     * Boxed, so null means the port was never set, unlike the two boolean flags, which fall back
     * to false.
     */
    private Integer port;
    private String transporterVid;

    private String proxyTransporterVid;
    /**
     * Both flags start false, so a request whose caller never touches them reports false for
     * snapshot creation and for mounting to the proxy transporter.
     */
    private boolean createSnapshot = false;

    private boolean mountToProxyTransporter = false;

    public String getVid() {
        return vid;
    }

    public AgentSessionRequestDto setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getInstance() {
        return instance;
    }

    public AgentSessionRequestDto setInstance(String instance) {
        this.instance = instance;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public AgentSessionRequestDto setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public AgentSessionRequestDto setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public AgentSessionRequestDto setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getTransporterVid() {
        return transporterVid;
    }

    public AgentSessionRequestDto setTransporterVid(String transporterVid) {
        this.transporterVid = transporterVid;
        return this;
    }

    public boolean isCreateSnapshot() {
        return createSnapshot;
    }

    public AgentSessionRequestDto setCreateSnapshot(boolean createSnapshot) {
        this.createSnapshot = createSnapshot;
        return this;
    }

    public boolean isMountToProxyTransporter() {
        return mountToProxyTransporter;
    }

    public AgentSessionRequestDto setMountToProxyTransporter(boolean mountToProxyTransporter) {
        this.mountToProxyTransporter = mountToProxyTransporter;
        return this;
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public AgentSessionRequestDto setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    @Override
    public String toString() {
        // Lists every field except mountToProxyTransporter. credentialDto is printed through its
        // own toString, and the two transporter vids appear without the quotes the other strings
        // get.
        return "AgentSessionRequestDto{" +
                "vid='" + vid + '\'' +
                ", instance='" + instance + '\'' +
                ", credentialDto=" + credentialDto +
                ", ipAddress='" + ipAddress + '\'' +
                ", port=" + port +
                ", transporterVid=" + transporterVid +
                ", proxyTransporterVid=" + proxyTransporterVid +
                ", createSnapshot=" + createSnapshot +
                '}';
    }
}
