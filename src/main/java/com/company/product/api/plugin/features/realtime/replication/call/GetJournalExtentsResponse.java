/*
 * Holds all the extents in one list with no paging fields, unlike the recovery point response. The
 * list stays null until set.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The extents of the journal, oldest first.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class GetJournalExtentsResponse extends RealtimeReplicationResponse {

    private List<JournalExtent> journalExtentList;
}
