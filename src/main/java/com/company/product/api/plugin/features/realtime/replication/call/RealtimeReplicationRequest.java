/*
 * The base of every real-time replication call. It carries only the id that matches an answer to
 * its request.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A request sent to the I/O filter daemon or the journal service. The type parameter is the
 * response it gets; the id tells the answers apart.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public abstract class RealtimeReplicationRequest<R extends RealtimeReplicationResponse> {

    /**
     * Null until a caller sets it; matching answers depends on it being set.
     */
    private String id;
}
