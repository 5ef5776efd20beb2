/*
 * Pairs a database name with its path as a value that never changes. The Lombok constructor takes
 * name then path, in field order.
 */
package com.company.product.services.rts.rts.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A database found in a virtual mount session, under the path it was opened from.
 */
@Getter
@AllArgsConstructor
@ToString
public class DatabaseInfo {

    private final String name;

    /**
     * The path of the database file in the virtual mount session.
     */
    private final String path;
}
