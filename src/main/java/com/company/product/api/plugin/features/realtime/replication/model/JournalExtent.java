/*
 * A plain holder of extent fields, filled through chained setters.
 */
package com.company.product.api.plugin.features.realtime.replication.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An extent of the journal of a replica VM: the writes captured from one time on, in a mode, and
 * the reference it is based on.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class JournalExtent {

    private String id;
    private String refId;
    /**
     * Boxed like mode, so an unset value reads as null, not zero, and must be checked before
     * unboxing.
     */
    private Long time;
    private Integer mode;
}
