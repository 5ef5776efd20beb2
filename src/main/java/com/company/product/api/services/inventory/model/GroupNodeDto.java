/*
 * Adds one primitive flag to the common node fields, false until set.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a job group; hasRunningJobs tells that a job below it, at any depth, runs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GroupNodeDto extends InventoryNodeImpl {

    private boolean hasRunningJobs;
}
