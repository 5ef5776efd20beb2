/*
 * Bundles a session id, send time and configuration text for one set-config call.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Hands a replication session its configuration, stamped with the time it was sent (Unix
 * milliseconds).
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class SetConfigRequest extends RealtimeReplicationRequest<SetConfigResponse> {

    private String sessionId;
    /**
     * Boxed, so it can be null when built with the no-argument constructor. Unboxing it without a
     * check would throw.
     */
    private Long time;
    /**
     * Passed through as an opaque string; this type never parses it.
     */
    private String configInformation;

    public SetConfigRequest(String sessionId, Long time, String configInformation) {
        this.sessionId = sessionId;
        this.time = time;
        this.configInformation = configInformation;
    }
}
