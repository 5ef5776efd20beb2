/*
 * Result holder of getDependentJobs: a primitive flag that defaults to false and the blocking
 * items as an InventoryNode array.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.services.inventory.model.InventoryNode;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The jobs that use the given items, and whether every item is used.
 */
@Data
@Accessors(chain = true)
public class GetDependentJobsResponseDto {

    private boolean allAreBlocking;
    private InventoryNode[] blockingItems;
}
