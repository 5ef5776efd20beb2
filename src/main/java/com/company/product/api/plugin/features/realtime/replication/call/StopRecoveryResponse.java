package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * The recovery session was stopped.
 */
@ToString(callSuper = true)
public class StopRecoveryResponse extends RealtimeReplicationResponse {
}
