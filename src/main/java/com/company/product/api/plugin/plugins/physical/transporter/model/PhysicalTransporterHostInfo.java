/*
 * Describes a transporter on a physical machine that is reached over SSH, with the login form
 * picked by which constructor is called. The password constructor leaves privateKey null. The key
 * constructor puts the key passphrase into the superclass argument where the other constructor
 * puts the password, so the superclass holds the passphrase in its place. Both constructors keep
 * sshPort separate from the transporter port handed to the superclass.
 */
package com.company.product.api.plugin.plugins.physical.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.EndpointInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The transporter installed on a physical machine, with the login to the machine (a password, or a
 * private key and its passphrase) and its SSH port.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalTransporterHostInfo extends TransporterHostInfo implements EndpointInfo {

    /**
     * Null for password logins, because only the key constructor sets it. The chained setter can
     * still replace it later.
     */
    private char[] privateKey;
    private Integer sshPort;

    /**
     * Password login: privateKey is not touched, so it stays null.
     */
    public PhysicalTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart,
                                       Integer dataPortRangeEnd, Integer loadFactor, String username,
                                       String password, TransporterConstants.LOGGING_LEVEL loggingLevel,
                                       byte[] key, byte[] fingerprint, Integer sshPort,
                                       Boolean proxyTransporter, String publicIp, Integer publicPort,
                                       String uuid, boolean activeDirectConnect, Integer internalPort) {
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, username, password, loggingLevel, key, fingerprint,
                null, proxyTransporter, publicIp, publicPort, uuid, activeDirectConnect, internalPort);
        // sshPort is kept here and not given to the superclass, so it can differ from the
        // transporter's own port.
        this.sshPort = sshPort;
    }

    public PhysicalTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart,
                                       Integer dataPortRangeEnd, Integer loadFactor, String username,
                                       char[] privateKey, String keyPassword,
                                       TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key,
                                       byte[] fingerprint, Integer sshPort, Boolean proxyTransporter,
                                       String publicIp, Integer publicPort, String uuid,
                                       boolean activeDirectConnect, Integer internalPort) {
        // keyPassword fills the same superclass slot that password fills in the other constructor,
        // so superclass code can't tell a password from a passphrase by position alone.
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, username, keyPassword, loggingLevel, key, fingerprint,
                null, proxyTransporter, publicIp, publicPort, uuid, activeDirectConnect, internalPort);
        this.privateKey = privateKey;
        this.sshPort = sshPort;
    }
}
