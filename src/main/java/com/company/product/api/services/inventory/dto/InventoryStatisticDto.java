/*
 * Two primitive long counters that read 0 until set; Lombok setters return the object so they
 * chain.
 */
package com.company.product.api.services.inventory.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The number of inventories and of those with failures.
 */
@Data
@Accessors(chain = true)
public class InventoryStatisticDto {

    private long count;
    private long issuesCount;
}
