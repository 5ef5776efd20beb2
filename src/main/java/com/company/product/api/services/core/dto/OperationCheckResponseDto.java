/*
 * Result of a can-it-be-done check, expressed as inventory nodes; CheckBackupObjectResponseDto
 * extends it and adds its own flag.
 */
package com.company.product.api.services.core.dto;

import com.company.product.api.services.inventory.model.InventoryNode;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether an operation may go on: the items that block it, the job that owns the checked item
 * and the checked item itself, each as an inventory node.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class OperationCheckResponseDto {

    private InventoryNode[] blockingItems;
    private InventoryNode owningJob;
    private InventoryNode checkedItem;

    /**
     * Sets only the blocking items and the owning job, so checkedItem stays null until it is set;
     * the array is stored as given, not copied.
     */
    public OperationCheckResponseDto(InventoryNode[] blockingItems, InventoryNode owningJob) {
        this.blockingItems = blockingItems;
        this.owningJob = owningJob;
    }
}
