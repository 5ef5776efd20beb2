/*
 * totalCount covers every matching point. With a total of 250 and pages of 100, a caller needs
 * three requests, getting 100, 100 and 50 points. Both fields may be null.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A page of recovery points, and how many there are in all.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class GetJournalRecoveryPointResponse extends RealtimeReplicationResponse {

    private List<JournalRecoveryPoint> journalRecoveryPointList;
    private Integer totalCount;
}
