/*
 * Names the session whose capture stops, whether to force it, and the token that authorises the
 * call.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Stops capturing writes of the source VM of a replication session, forcibly when asked.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"securityToken"})
@Accessors(chain = true)
@NoArgsConstructor
public class StopDataCaptureRequest extends RealtimeReplicationRequest<StopDataCaptureResponse> {

    private String sessionId;
    // False by default, so only an explicit true asks for a forced stop.
    private boolean force;
    // Left out of toString so the token stays out of logged request strings.
    private String securityToken;

    public StopDataCaptureRequest(String sessionId, boolean force, String securityToken) {
        this.sessionId = sessionId;
        this.force = force;
        this.securityToken = securityToken;
    }
}
