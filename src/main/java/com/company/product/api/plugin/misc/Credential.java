/*
 * Carries login data to a plugin. The constructors chain: the three-argument one sets hosts, user
 * and password, and the others add a private key, a proxy transporter or a client certificate. The
 * hand-written toString prints the hosts, the user, whether a key is set and the proxy info. It
 * leaves out the password, the certificate and the certificate password.
 */
package com.company.product.api.plugin.misc;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How a plugin logs in to a machine: the machine's addresses, the user with a password or a
 * private key and its passphrase, an optional client certificate, and the proxy transporter that
 * leads to the machine.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Credential implements Serializable {

    private List<String> hosts;
    private String username;
    /**
     * The password, or the passphrase of the private key when there is one.
     */
    private String password;
    /**
     * Held as a char array; the String constructors convert with toCharArray, and a null key stays
     * null.
     */
    private char[] privateKey;
    /**
     * The certificate bytes are stored as passed, without a copy.
     */
    private byte[] certificate;
    private String certificatePassword;
    private TransporterHostProxyInfo transporterHostProxyInfo;

    public Credential(List<String> hosts, String username, String password) {
        this.hosts = hosts;
        this.username = username;
        this.password = password;
    }

    /**
     * Converts the key String to chars; for example "abc" becomes {'a','b','c'}. A null String
     * gives a null key and so prints privateKey=none.
     */
    public Credential(List<String> hosts, String username, String privateKey, String password) {
        this(hosts, username, password);
        this.privateKey = privateKey == null ? null : privateKey.toCharArray();
    }

    /**
     * Adds the proxy transporter on top of the key-based constructor; the certificate fields stay
     * null.
     */
    public Credential(List<String> hosts, String username, String privateKey, String password,
                      TransporterHostProxyInfo transporterHostProxyInfo) {
        this(hosts, username, privateKey, password);
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }

    /**
     * Certificate login with no private key: privateKey stays null, so toString prints
     * privateKey=none.
     */
    public Credential(List<String> hosts, String username, String password, byte[] certificate,
                      String certificatePassword) {
        this(hosts, username, password);
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
    }

    /**
     * Stores the caller's char array itself, so later changes the caller makes to that array show
     * up here.
     */
    public Credential(List<String> hosts, String username, char[] privateKey, String password, byte[] certificate,
                      String certificatePassword) {
        this(hosts, username, password, certificate, certificatePassword);
        this.privateKey = privateKey;
    }

    @Override
    public String toString() {
        // The proxy info is printed through its own Lombok toString, which omits its key but
        // includes its fingerprint.
        return "Credential{hosts=" + hosts + ", username=" + username
                + ", privateKey=" + (privateKey == null ? "none" : "set")
                + ", transporterHostProxyInfo=" + transporterHostProxyInfo + '}';
    }
}
