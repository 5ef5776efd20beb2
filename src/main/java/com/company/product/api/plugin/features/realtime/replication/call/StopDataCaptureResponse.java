package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * Data capture was stopped.
 */
@ToString(callSuper = true)
public class StopDataCaptureResponse extends RealtimeReplicationResponse {
}
