/*
 * Lombok data class with chained setters; all fields are primitive longs, so unset counts read 0,
 * and nothing here makes the state counts add up to totalCount.
 */
package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * How many repositories are in each state, their total, and the backup alarms.
 */
@Data
@Accessors(chain = true)
public class BackupRepositoriesStatisticDto {

    private long inaccessibleCount;
    private long lowerCapacityCount;
    private long detachedCount;
    private long maintenanceCount;
    private long goodCount;
    private long totalCount;
    private long issueAlarmCount;
}
