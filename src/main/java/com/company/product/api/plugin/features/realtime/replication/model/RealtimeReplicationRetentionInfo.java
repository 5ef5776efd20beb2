/*
 * A plain holder of retention and RPO settings, filled through chained setters.
 */
package com.company.product.api.plugin.features.realtime.replication.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How long and how much of the journal a real-time replication keeps, and the recovery point
 * objective it aims for.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RealtimeReplicationRetentionInfo {

    /**
     * All five fields are boxed, so any of them may be null when not set. Code that unboxes them
     * must handle null first.
     */
    private Integer rpo;
    private Integer journalMode;
    private Long journalSizeLimit;
    private Integer journalHistoryLimit;
    private Long sourceCacheDataLimit;
}
