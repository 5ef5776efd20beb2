/*
 * Typed request answered by CleanupTestFailoverResponse, built from a session id and a security
 * token. toString includes the parent's fields but leaves out the token. The no-argument
 * constructor leaves both fields null so they can be set through the setters.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Removes what a test failover of a replication session left.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"securityToken"})
@Accessors(chain = true)
@NoArgsConstructor
public class CleanupTestFailoverRequest extends RealtimeReplicationRequest<CleanupTestFailoverResponse> {

    private String sessionId;
    private String securityToken;

    public CleanupTestFailoverRequest(String sessionId, String securityToken) {
        this.sessionId = sessionId;
        this.securityToken = securityToken;
    }
}
