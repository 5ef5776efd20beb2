package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * Reads the log of a service.
 */
@ToString(callSuper = true)
public class GetLogRequest extends RealtimeReplicationRequest<GetLogResponse> {
}
