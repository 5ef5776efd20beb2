package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A service's version and certificate.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class PingResponse extends RealtimeReplicationResponse {

    private String version;
    private String fullVersion;
    private String fingerprint;
    private String certificate;
}
