/*
 * Names the replication session to query; the inherited request id pairs the answer with this
 * call.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reads the state of a replication session.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class GetSessionStatusRequest extends RealtimeReplicationRequest<GetSessionStatusResponse> {

    /**
     * Null only through the no-argument constructor until a setter fills it.
     */
    private String sessionId;

    public GetSessionStatusRequest(String sessionId) {
        this.sessionId = sessionId;
    }
}
