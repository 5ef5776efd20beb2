/*
 * Parameter bag with chained Lombok setters for a periodic backup run.
 */
package com.company.product.updater.database.call;

import org.joda.time.DateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Backs the master database up to a folder, keeping at most the given number of backups.
 */
@Data
@Accessors(chain = true)
public class RunPeriodicDatabaseBackupRequest {

    private DateTime timestamp;
    /**
     * A primitive, so it defaults to false.
     */
    private boolean noOverwrite;
    /**
     * Defaults to 0 when never set.
     */
    private int maxBackupCount;
    private String targetDir;
    private String masterTenantUuid;
}
