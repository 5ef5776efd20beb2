package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.ToString;

/**
 * The reference point was saved.
 */
@ToString(callSuper = true)
public class SaveReferencePointResponse extends RealtimeReplicationResponse {
}
