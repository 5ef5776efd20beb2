/*
 * Wraps the host details a ping is sent with. The base request type ties the call to a
 * PingResponse at compile time. Build it through the constructor, or through chained setters after
 * the no-argument constructor.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Checks that a service answers, and reads its version and certificate.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class PingRequest extends RealtimeReplicationRequest<PingResponse> {

    private RealtimeReplicationHostInfo hostInfo;

    public PingRequest(RealtimeReplicationHostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }
}
