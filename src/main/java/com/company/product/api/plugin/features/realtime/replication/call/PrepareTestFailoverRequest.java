/*
 * Pairs a session id with a security token for a test-failover call.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Prepares a test failover of a replication session.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"securityToken"})
@Accessors(chain = true)
@NoArgsConstructor
public class PrepareTestFailoverRequest extends RealtimeReplicationRequest<PrepareTestFailoverResponse> {

    private String sessionId;
    // Left out of toString so the token never shows up in logged request strings. It is still
    // readable through its getter.
    private String securityToken;

    public PrepareTestFailoverRequest(String sessionId, String securityToken) {
        this.sessionId = sessionId;
        this.securityToken = securityToken;
    }
}
