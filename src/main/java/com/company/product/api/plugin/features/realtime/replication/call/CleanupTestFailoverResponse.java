package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * The test failover was cleaned up.
 */
@ToString(callSuper = true)
public class CleanupTestFailoverResponse extends RealtimeReplicationResponse {
}
