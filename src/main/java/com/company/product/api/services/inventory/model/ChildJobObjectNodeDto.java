/*
 * Adds a target node, its target storage type and a source vid to the common node fields, with a
 * no-argument constructor and one for the target alone.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a child job object: its source and the node of its target.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ChildJobObjectNodeDto extends InventoryNodeImpl {

    private InventoryNode targetNode;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private String sourceVid;

    /**
     * Sets only the target and its storage type; sourceVid and the inherited fields stay unset
     * until their setters are called.
     */
    public ChildJobObjectNodeDto(InventoryNode targetNode, ApiConstants.TARGET_STORAGE_TYPE targetStorageType) {
        this.targetNode = targetNode;
        this.targetStorageType = targetStorageType;
    }
}
