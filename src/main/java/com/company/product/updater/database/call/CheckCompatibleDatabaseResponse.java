/*
 * Plain result of a compatibility check. Lombok generates getters, equals, hashCode, toString and
 * setters that return the object, so they chain: new
 * CheckCompatibleDatabaseResponse().setCompatible(true).setVersion(v).
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether a database can be used by this product: its version and tenancy mode, and whether the
 * encryption key opens it.
 */
@Data
@Accessors(chain = true)
public class CheckCompatibleDatabaseResponse {

    public enum COMPATIBLE_TYPE {
        /**
         * The database belongs to a later version.
         */
        NONE,
        /**
         * The same tenancy mode.
         */
        SAME,
        /**
         * A single-tenant database, a multi-tenant product.
         */
        SINGLE_TO_MULTI,
        /**
         * A multi-tenant database, a single-tenant product.
         */
        MULTI_TO_SINGLE
    }

    private boolean compatible;
    /**
     * The version stored in the database.
     */
    private String version;
    /**
     * Starts false like compatible, so a fresh response says neither.
     */
    private boolean invalidKey;
    /**
     * Null until set, unlike the primitive flags.
     */
    private COMPATIBLE_TYPE state;
}
