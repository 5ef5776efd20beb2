/*
 * A plain holder of one recovery point's fields, filled through chained setters.
 */
package com.company.product.api.plugin.features.realtime.replication.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A point in the journal a replica VM can be recovered to: when it was taken, the extent it is in,
 * and whether it is application-consistent.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class JournalRecoveryPoint {

    private Integer journalExtentId;
    private Long time;
    /**
     * Boxed, so it can be null, which is distinct from false; check it before unboxing.
     */
    private Boolean appAware;
}
