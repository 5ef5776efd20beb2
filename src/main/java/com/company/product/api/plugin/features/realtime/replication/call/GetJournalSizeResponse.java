/*
 * The size sits one level down in a nested object, so reading it takes
 * getJournalSize().getJournalSize().
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How much space the journal of a replica VM takes.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class GetJournalSizeResponse extends RealtimeReplicationResponse {

    private JournalSize journalSize;

    /**
     * The journal's size in bytes.
     */
    @Getter
    @Setter
    @ToString
    @Accessors(chain = true)
    public static class JournalSize {

        /**
         * A boxed Long, so both this value and the outer journalSize field can be null.
         */
        private Long journalSize;
    }
}
