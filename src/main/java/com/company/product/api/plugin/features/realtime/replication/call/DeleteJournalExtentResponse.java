package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * The journal extent was deleted.
 */
@ToString(callSuper = true)
public class DeleteJournalExtentResponse extends RealtimeReplicationResponse {
}
