/*
 * Mutable parameter bag for creating a tenant database. Lombok's chained setters let a caller fill
 * it field by field in one expression.
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Creates the database of a tenant and brings its schema up to date.
 */
@Data
@Accessors(chain = true)
public class CreateDatabaseRequest {

    private String tid;
    /**
     * A Boolean object, so it stays null when never set, unlike a primitive.
     */
    private Boolean isMaster;
    private String currentBuild;
    private String dbEmptyCheckQuery;
    private String dbConfigPath;
    private String dbInitialSchemaPath;
    private String dbChangelogSchemaPath;
}
