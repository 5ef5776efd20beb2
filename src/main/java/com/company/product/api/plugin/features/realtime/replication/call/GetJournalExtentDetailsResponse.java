/*
 * Wraps a single JournalExtent. The field is an object reference with no default, so it stays null
 * until set.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The requested journal extent.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class GetJournalExtentDetailsResponse extends RealtimeReplicationResponse {

    private JournalExtent journalExtent;
}
