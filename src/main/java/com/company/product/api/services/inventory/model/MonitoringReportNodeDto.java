/*
 * Adds a nullable group id and a Joda-Time date range to the common node fields.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Inventory node of a monitoring report; a report outside any group has no group id.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportNodeDto extends InventoryNodeImpl {

    private Long groupId;
    /**
     * Either end of the range stays null until set.
     */
    private DateTime fromDate;
    private DateTime toDate;
}
