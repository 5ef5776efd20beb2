/*
 * Holds what a ping learns about a service; success and error flags come from the base response.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A service's version and certificate: the certificate is the one the endpoint presented on the
 * connection, not a field of its answer.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class PingResponse extends RealtimeReplicationResponse {

    private String version;
    private String fullVersion;
    private String fingerprint;
    /**
     * Set by whoever handled the connection, so it can be present even when the answer itself
     * carried no such field.
     */
    private X509Certificate certificate;
}
