package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * The configuration was applied.
 */
@ToString(callSuper = true)
public class SetConfigResponse extends RealtimeReplicationResponse {
}
