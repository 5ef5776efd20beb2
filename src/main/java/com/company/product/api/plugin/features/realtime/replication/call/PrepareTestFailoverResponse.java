package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * The test failover was prepared.
 */
@ToString(callSuper = true)
public class PrepareTestFailoverResponse extends RealtimeReplicationResponse {
}
