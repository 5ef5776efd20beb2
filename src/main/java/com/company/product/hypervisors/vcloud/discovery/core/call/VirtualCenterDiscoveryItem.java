/*
 * Lombok generates chaining accessors and a toString that leaves out the password, so logging an
 * item does not print it.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import java.net.URI;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A vCenter of a vCloud Director as the user sees and edits it before it is stored: its URL as
 * vCloud reports it (e.g. "https://vc.example.local:443"), the ids it is known by, the credentials
 * the user gave for it and whether it takes part in the discovery.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "password")
public class VirtualCenterDiscoveryItem {

    private String host;

    private String instanceUuid;

    private String vcloudUuid;

    private String name;

    private String username;

    private String password;

    /**
     * Boxed, so null is possible and is neither enabled nor disabled.
     */
    private Boolean enabled;

    /**
     * The host name without scheme and port; the host itself when it is no URL.
     */
    public String getShortHostName() {
        if (host == null) {
            return null;
        }
        try {
            URI uri = URI.create(host.contains("://") ? host : "https://" + host);
            // getHost is null when the text parses but holds no valid server name, such as one
            // with an underscore; the raw host is returned then.
            return uri.getHost() != null ? uri.getHost() : host;
        } catch (IllegalArgumentException e) {
            return host;
        }
    }
}
