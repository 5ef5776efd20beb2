package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * The state of a replication session; a failure carries the session's error.
 */
@ToString(callSuper = true)
public class GetSessionStatusResponse extends RealtimeReplicationResponse {
}
