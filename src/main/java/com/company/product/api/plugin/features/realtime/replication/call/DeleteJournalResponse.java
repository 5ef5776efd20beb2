package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * The journal was deleted.
 */
@ToString(callSuper = true)
public class DeleteJournalResponse extends RealtimeReplicationResponse {
}
