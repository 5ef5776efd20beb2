/*
 * Counts for one kind of item. All four are Integer, so each can be null when unset rather than 0,
 * and Lombok setters return this for chaining.
 */
package com.company.product.api.services.msptenantdata.tenantstatistic.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Count of the items of one kind in a tenant, with their errors, warnings and issues.
 */
@Data
@Accessors(chain = true)
public class ItemStatisticsInfo {

    private Integer count;

    private Integer errorCount;

    private Integer warningCount;

    private Integer totalIssues;
}
