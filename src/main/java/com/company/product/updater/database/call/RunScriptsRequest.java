/*
 * Parameter bag with chained Lombok setters that tells a script run which database, configuration,
 * empty-check query and two change-log paths to use.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Runs the change logs on a database: the initial one when it is empty, then the main one.
 */
@Data
@Accessors(chain = true)
public class RunScriptsRequest {

    /**
     * The database to run against; every other field refers to it.
     */
    private DatabaseConfiguration dc;
    private boolean trackUpdateChangesets;
    private String configPath;
    private String emptyCheckQuery;
    private String currentBuild;
    private String initialDbSchemaPath;
    private String changelogDbSchemaPath;
}
