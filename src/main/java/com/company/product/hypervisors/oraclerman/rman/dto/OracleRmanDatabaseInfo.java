/*
 * Lombok holder, with chained setters, for the facts a database reports about itself.
 */
package com.company.product.hypervisors.oraclerman.rman.dto;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a database reports about itself: its name, version banner, size in KB, log mode and time
 * zone offset, and the state it was found in.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OracleRmanDatabaseInfo {

    private String name;
    private String version;
    /**
     * This is a primitive long, so an unset size reads as 0 rather than null.
     */
    private long size;
    private String logMode;
    private String timezone;
    private OracleRmanDatabase.STATE state;

    /**
     * True only in state OPENED. Any other state, or a null state, gives false.
     */
    public boolean isDatabaseOpened() {
        return OracleRmanDatabase.STATE.OPENED.equals(state);
    }
}
