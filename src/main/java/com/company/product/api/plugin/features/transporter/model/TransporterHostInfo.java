/*
 * Describes how to reach one transporter and is passed into nearly every transporter request. It
 * can be built empty with chained setters or with one of three constructors: a short one without
 * credentials, one with a username and password, and one with a username and private key. The last
 * two share one body. Proxy and direct-connect state is read through isProxyTransporter and
 * isPassiveDirectConnect rather than through the raw Boolean.
 */
package com.company.product.api.plugin.features.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A transporter as a plugin sees it: where it listens, its data port range and load factor, the
 * key and certificate fingerprint that secure the connection, and the proxy it is reached through.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = {"key", "password", "privateKey", "keyPassword"})
@Accessors(chain = true)
public class TransporterHostInfo {

    private String name;
    private String host;
    private Integer port;
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private Integer loadFactor;
    private String username;
    // toString leaves this out, together with key, privateKey and keyPassword.
    private String password;
    // Held as the array that was passed in, not a copy, so clearing the caller's array clears this
    // one too.
    private char[] privateKey;
    private String keyPassword;
    private TransporterConstants.LOGGING_LEVEL loggingLevel;
    private byte[] key;
    private byte[] fingerprint;
    // Boxed with no is-method, so getVmAgent may return null; the short constructor passes null.
    private Boolean vmAgent;
    // Lombok's getter for this Boolean is getProxyTransporter and may return null;
    // isProxyTransporter below turns null into false.
    private Boolean proxyTransporter;
    private String publicIp;
    private Integer publicPort;
    private String uuid;
    // A primitive, so false unless the constructor or setActiveDirectConnect says otherwise.
    private boolean activeDirectConnect;
    private Integer internalPort;
    // internalIp, linuxTransporter, supportJavaTransporter and transporterHostProxyInfo are set
    // only through setters; no constructor touches them.
    private String internalIp;
    private boolean linuxTransporter;
    private boolean supportJavaTransporter;
    private TransporterHostProxyInfo transporterHostProxyInfo;

    public TransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd,
                               Integer loadFactor, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint,
                               Boolean proxyTransporter, String publicIp, Integer publicPort, String uuid,
                               boolean activeDirectConnect, Integer internalPort) {
        // Passes null for username, password and vmAgent.
        this(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, null, null, loggingLevel, key, fingerprint,
                null, proxyTransporter, publicIp, publicPort, uuid, activeDirectConnect, internalPort);
    }

    public TransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd,
                               Integer loadFactor, String username, String password,
                               TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, Boolean vmAgent,
                               Boolean proxyTransporter, String publicIp, Integer publicPort, String uuid,
                               boolean activeDirectConnect, Integer internalPort) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.dataPortRangeStart = dataPortRangeStart;
        this.dataPortRangeEnd = dataPortRangeEnd;
        this.loadFactor = loadFactor;
        this.username = username;
        this.password = password;
        this.loggingLevel = loggingLevel;
        this.key = key;
        this.fingerprint = fingerprint;
        this.vmAgent = vmAgent;
        this.proxyTransporter = proxyTransporter;
        this.publicIp = publicIp;
        this.publicPort = publicPort;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
        this.internalPort = internalPort;
    }

    /**
     * A transporter reached over SSH with a private key, opened with the key password.
     */
    public TransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd,
                               Integer loadFactor, String username, char[] privateKey, String keyPassword,
                               TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, Boolean vmAgent,
                               Boolean proxyTransporter, String publicIp, Integer publicPort, String uuid,
                               boolean activeDirectConnect, Integer internalPort) {
        // Delegates with a null password, then stores the key and its password, so a key-based
        // instance has no password unless one is set later.
        this(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, username, null, loggingLevel, key, fingerprint,
                vmAgent, proxyTransporter, publicIp, publicPort, uuid, activeDirectConnect, internalPort);
        this.privateKey = privateKey;
        this.keyPassword = keyPassword;
    }

    public boolean isProxyTransporter() {
        // Null counts as false.
        return Boolean.TRUE.equals(proxyTransporter);
    }

    /**
     * A proxy transporter that is not reached through active direct connect is reached at its
     * public address.
     */
    public boolean isPassiveDirectConnect() {
        // A proxy with activeDirectConnect false is passive; a proxy with it true, or any
        // non-proxy, is not.
        return isProxyTransporter() && !activeDirectConnect;
    }

    // Returns the same value as Lombok's getPublicIp, under a second spelling.
    public String getPublicIP() {
        return publicIp;
    }

    /**
     * The description of the transporter itself, as a request that reaches it takes it.
     */
    public TransporterHostInfo getInfo() {
        // Returns this very object, not a copy, so changes made through it change the original.
        return this;
    }
}
