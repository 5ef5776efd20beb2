package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * The journal was closed.
 */
@ToString(callSuper = true)
public class CloseJournalResponse extends RealtimeReplicationResponse {
}
