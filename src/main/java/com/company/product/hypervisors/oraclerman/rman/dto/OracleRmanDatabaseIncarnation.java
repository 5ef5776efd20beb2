/*
 * Lombok holder for one incarnation's key, reset SCN, reset time and status. Its setters return
 * the object for chaining.
 */
package com.company.product.hypervisors.oraclerman.rman.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * An incarnation of a database as RMAN lists it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OracleRmanDatabaseIncarnation {

    public enum STATUS {
        CURRENT,
        PARENT,
        ORPHAN,
        UNKNOWN
    }

    private Long incKey;
    private Long resetScn;
    private DateTime resetTime;
    private STATUS status;
}
